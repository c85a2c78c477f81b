"""Stand-in for the licence server, which can't be had here.

It answers every request with a refusal (HTTP 403), so the game's licence check
(SubscriptionCanvas) always ends in its "unable to connect" message. It grants nothing.
Usage: python3 stubs/licence_server.py [port]   (default 8642, the port the descriptor names)
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Refuse(BaseHTTPRequestHandler):
    def refuse(self):
        print("refused " + self.path, flush=True)
        self.send_response(403)
        self.send_header("Content-Length", "0")
        self.end_headers()

    do_GET = do_POST = do_HEAD = refuse

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8642), Refuse).serve_forever()
