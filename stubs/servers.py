#!/usr/bin/env python3
"""Stand-in for the app's servers, on 127.0.0.1: the expiry API and a VPN gateway.

The expiry API answers GET /expiration?username=X from accounts.json beside this file, with
{"expiry": "yyyy-MM-dd HH:mm:ss", "credit": n}, or 404 for an unknown name. The gateway stands in
for the VPN server: a TCP echo server on each gateway port, which is what the app's tunnel
stand-in talks to.

Usage: python3 stubs/servers.py [api_port [gateway_port ...]]  (defaults: 8181, 9101 9102)
"""
import json
import os
import socketserver
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ACCOUNTS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")


class ExpiryApi(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        name = parse_qs(url.query).get("username", [""])[0]
        with open(ACCOUNTS) as f:
            account = json.load(f).get(name)
        if url.path != "/expiration" or account is None:
            self.send_error(404)
            return
        body = json.dumps(account).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class Echo(socketserver.BaseRequestHandler):
    def handle(self):
        while data := self.request.recv(4096):
            self.request.sendall(data)


class Gateway(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    ports = [int(p) for p in sys.argv[1:]] or [8181]
    api_port, gateway_ports = ports[0], ports[1:] or [9101, 9102]
    for port in gateway_ports:
        gateway = Gateway(("127.0.0.1", port), Echo)
        threading.Thread(target=gateway.serve_forever, daemon=True).start()
    print(f"expiry API on 127.0.0.1:{api_port}, gateway on ports {gateway_ports}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", api_port), ExpiryApi).serve_forever()


if __name__ == "__main__":
    main()
