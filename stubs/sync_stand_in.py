#!/usr/bin/env python3
# Stand-in for the PC's desktop sync service (discovery on UDP 18767, HTTP on PORT) and the phone's local
# backend (HTTP on 127.0.0.1:18765). Usage: sync_stand_in.py TOKEN DIR [PORT]
# Serves DIR/backup, DIR/stickers (PC) and DIR/phone (phone) as zips; unpacks uploads into DIR/received.
import io, json, os, socket, sys, threading, uuid, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAGIC = "ixdenex-lan-sync"
token, root = sys.argv[1], sys.argv[2]
port = int(sys.argv[3]) if len(sys.argv) > 3 else 18768


def zipped(folder):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w") as archive:
        for base, _, names in os.walk(folder):
            for name in names:
                archive.write(os.path.join(base, name), os.path.relpath(os.path.join(base, name), folder))
    return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_one(self, body=None):
        if self.headers.get("Authorization") != "Bearer " + token:
            return self.reply(401, b'{"error":"access_token is wrong or missing"}')
        if body is not None and self.path == "/v1/restore" and self.routes.get("/v1/backup"):
            try:
                zipfile.ZipFile(io.BytesIO(body)).extractall(os.path.join(root, "received"))
            except zipfile.BadZipFile:
                return self.reply(400, b'{"error":"the body is no zip archive"}')
            return self.reply(200, b'{"ok":true}')
        if body is None and self.path in self.routes:
            return self.reply(200, zipped(os.path.join(root, self.routes[self.path])), "application/zip")
        self.reply(404, b'{"error":"not found"}')

    def do_GET(self):
        self.handle_one()

    def do_POST(self):
        self.handle_one(self.rfile.read(int(self.headers.get("Content-Length", 0))))


def announce(udp, device_id):
    while True:
        data, sender = udp.recvfrom(2048)
        try:
            request = json.loads(data)
            found = [request.get(key) for key in ("magic", "version", "action")] == [MAGIC, 1, "discover"]
        except (ValueError, AttributeError):
            found = False
        if found:
            udp.sendto(json.dumps({"magic": MAGIC, "version": 1, "action": "announce", "platform": "windows", "device_id": device_id,
                                   "device_name": socket.gethostname(), "port": port}).encode(), sender)


udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
udp.bind(("", 18767))
pc = ThreadingHTTPServer(("", port), type("PC", (Handler,), {"routes": {"/v1/backup": "backup", "/v1/stickers": "stickers"}}))
phone = ThreadingHTTPServer(("127.0.0.1", 18765), type("Phone", (Handler,), {"routes": {"/api/backup": "phone"}}))
threading.Thread(target=announce, args=(udp, uuid.uuid4().hex), daemon=True).start()
threading.Thread(target=pc.serve_forever, daemon=True).start()
print("ready", flush=True)
phone.serve_forever()
