#!/usr/bin/env python3
"""Plain stand-in for the admin panel API server that com.dalsazo.user.service.Api talks to.

It is not the real server: it keeps activated devices in memory and serves only the four
paths that Api calls, under /api/admin, on 127.0.0.1.
Usage: python3 stubs/admin_panel.py PORT OTP
"""
import base64
import binascii
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = "/api/admin"
MANAGER = {"contactPrimary": "+1 555 0100", "organization": "Stand-in Admin Panel",
           "qrUrl": "http://127.0.0.1/manager-qr.png"}
devices = {}  # token -> device, as ActivatedDevice reads it
otp = ""


def scanned_key(qr):
    """The code after "X1:" when it passes QrCheck's rule (base64 of at least 17 bytes), else None."""
    code = qr.strip() if isinstance(qr, str) else ""
    if not code.startswith("X1:"):
        return None
    try:
        data = base64.b64decode(code[3:])
    except (binascii.Error, ValueError):
        return None
    return code[3:] if len(data) >= 17 else None


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj, device=None):
        out = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)
        serial = device["serialNumber"] if device else "-"
        print(f"{self.command} {self.path} {status} {serial}", flush=True)

    def device(self):
        auth = self.headers.get("Authorization", "")
        return devices.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        if self.path != PREFIX + "/demo-device/me":
            return self.reply(404, {"message": "Not found"})
        device = self.device()
        if device is None:
            return self.reply(401, {"message": "Unknown device token"})
        self.reply(200, {"device": device, "manager": MANAGER}, device)

    def do_POST(self):
        data = self.body()
        if self.path == PREFIX + "/demo-activate":
            key = scanned_key(data.get("qr"))
            if key is None:
                return self.reply(400, {"message": "Invalid activation QR"})
            device = {name: data.get(name, "") for name in
                      ("serialNumber", "model", "manufacturer", "osVersion")}
            device.update(enrollmentStatus="enrolled", isLocked=False, demoKey=key)
            token = secrets.token_hex(16)
            devices[token] = device
            return self.reply(200, {"token": token, "device": device}, device)
        if self.path not in (PREFIX + "/demo-device/verify-otp", PREFIX + "/demo-device/location"):
            return self.reply(404, {"message": "Not found"})
        device = self.device()
        if device is None:
            return self.reply(401, {"message": "Unknown device token"})
        if self.path.endswith("/location"):
            print(f"location of {device['serialNumber']}: lat {data.get('lat')}, lng {data.get('lng')}, "
                  f"accuracy {data.get('accuracy')}, source {data.get('source')}", flush=True)
            return self.reply(200, {}, device)
        if data.get("otp") == otp:
            return self.reply(200, {}, device)
        self.reply(400, {"message": "Wrong OTP"}, device)

    def log_message(self, format, *args):
        pass  # reply() prints one line a request instead


if __name__ == "__main__":
    otp = sys.argv[2]
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
