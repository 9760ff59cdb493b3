# Stand-in for the app's update server, the host that BuildConfig.UPDATE_URL names, which can't be
# had here. Serves latest.json (versionCode, versionName, url of the APK) and the APK over HTTPS on
# 127.0.0.1:443 under that host name, with a self-signed certificate it makes (openssl), and writes
# the hosts file and the trust store (keytool) that the start command's JVM reads.
# Usage: python3 stubs/update_server.py APK VERSION_CODE VERSION_NAME [DIR]   (DIR: target/update)
# then, in another shell, the start command with the JAVA_TOOL_OPTIONS it prints.
import http.server, json, os, re, ssl, subprocess, sys

apk, code, name = sys.argv[1], int(sys.argv[2]), sys.argv[3]
out = os.path.abspath(sys.argv[4] if len(sys.argv) > 4 else "target/update")
here = os.path.dirname(os.path.abspath(__file__))
config = open(os.path.join(here, "../src/main/java/app/converter/BuildConfig.java")).read()
host, path = re.search(r'UPDATE_URL = "https://([^/"]+)(/[^"]*)"', config).groups()
os.makedirs(out, exist_ok=True)
key, cert, store = (os.path.join(out, f) for f in ("key.pem", "cert.pem", "trust.p12"))
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj", "/CN=" + host,
                "-addext", "subjectAltName=DNS:" + host, "-keyout", key, "-out", cert], check=True, capture_output=True)
if os.path.exists(store):
    os.remove(store)
subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", host, "-file", cert, "-keystore", store,
                "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
hosts = os.path.join(out, "hosts")
with open(hosts, "w") as f:
    f.write("127.0.0.1 localhost %s\n" % host)
latest = json.dumps({"versionCode": code, "versionName": name, "url": "https://%s/%s" % (host, os.path.basename(apk))}).encode()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == path:
            body, kind = latest, "application/json"
        elif self.path == "/" + os.path.basename(apk):
            body, kind = open(apk, "rb").read(), "application/vnd.android.package-archive"
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(cert, key)
server.socket = tls.wrap_socket(server.socket, server_side=True)
print('JAVA_TOOL_OPTIONS="-Djdk.net.hosts.file=%s -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=changeit"'
      % (hosts, store), flush=True)
print("https://%s%s → %s" % (host, path, latest.decode()), flush=True)
server.serve_forever()
