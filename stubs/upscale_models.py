# Stand-in for the trained super-resolution models, which can't be had here: for each kind the
# screen offers and each factor, a small ONNX graph that enlarges by the factor (cubic resize).
# Same interface as a real model: input "input" [1,3,H,W] in 0..1, output [1,3,H*f,W*f].
# Usage: python3 upscale_models.py OUT_DIR   (pom.xml runs it through prepare-android.sh)
import os, sys
from onnx import TensorProto, helper, save

out = sys.argv[1]
os.makedirs(out, exist_ok=True)
for kind, mode in (("foto", "cubic"), ("desenho", "nearest")):
    for f in (2, 4):
        g = helper.make_graph(
            [helper.make_node("Resize", ["input", "", "scales"], ["big"], mode=mode),
             helper.make_node("Clip", ["big", "lo", "hi"], ["output"])],
            "upscale",
            [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, "h", "w"])],
            [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 3, "H", "W"])],
            [helper.make_tensor("scales", TensorProto.FLOAT, [4], [1, 1, f, f]),
             helper.make_tensor("lo", TensorProto.FLOAT, [], [0.0]),
             helper.make_tensor("hi", TensorProto.FLOAT, [], [1.0])])
        m = helper.make_model(g, opset_imports=[helper.make_opsetid("", 13)])
        m.ir_version = 7
        save(m, os.path.join(out, f"{kind}_x{f}.onnx"))
