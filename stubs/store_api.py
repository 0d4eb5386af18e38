#!/usr/bin/env python3
"""Stand-in for the store's HTTP API (the real PHP server can't be had here).

It serves the six endpoints that the app's ApiClient calls, under /store/, on data seeded from
store-data.json beside it. Tokens and new orders live in memory while it runs.
Start: python3 stubs/store_api.py --port N   (0 takes a free port; the address is printed)
"""
import argparse
import json
import os
import secrets
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LATEST = 5


class Store:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            self.data = json.load(f)
        self.tokens = {}  # token -> (user, device_name)
        self.lock = threading.Lock()

    def login(self, body):
        for user in self.data["users"]:
            if user["email"] == body.get("email") and user["password"] == body.get("password"):
                token = secrets.token_hex(16)
                self.tokens[token] = (user, body.get("device_name", ""))
                stores = [s for s in self.data["stores"] if s["id"] in user["stores"]]
                return 200, {"status": True, "msg": "Logged in", "token": token, "stores": stores,
                             "user": {k: user[k] for k in ("name", "email", "type", "permissions")}}
        return 401, {"status": False, "msg": "Invalid email or password"}

    def rows(self, kind, store_id):
        return [r for r in self.data[kind] if r["store_id"] == store_id]

    def categories(self, store_id, query, session):
        return 200, {"status": True, "categories": [
            {"id": c["id"], "name": c["name"]} for c in self.rows("categories", store_id)]}

    def products(self, store_id, query, session):
        limit = int(query.get("limit", 200))
        return 200, {"status": True, "products": [
            {k: p[k] for k in ("id", "name", "price", "category_id")}
            for p in self.rows("products", store_id)[:limit]]}

    def create(self, store_id, body, session):
        items = body.get("items") or []
        if not items:
            return 400, {"status": False, "msg": "No items in the order"}
        prices = {p["id"]: p["price"] for p in self.rows("products", store_id)}
        total = 0.0
        for item in items:
            pid, qty = item.get("product_id"), item.get("qty")
            if pid not in prices:
                return 400, {"status": False, "msg": f"Unknown product {pid}"}
            if not isinstance(qty, int) or qty < 1:
                return 400, {"status": False, "msg": "Quantity must be at least 1"}
            total += prices[pid] * qty
        with self.lock:
            order = {"id": max((o["id"] for o in self.data["orders"]), default=0) + 1,
                     "store_id": store_id, "status": "accepted", "total": round(total, 3),
                     "source": "mobile", "source_device": session[1],
                     "created_at": datetime.now().strftime("%Y-%m-%d %H:%M:%S"), "items": items}
            self.data["orders"].append(order)
        return 200, {"status": True, "msg": "Order created", "order_id": order["id"], "total": order["total"]}

    def orders(self, store_id):
        return sorted(self.rows("orders", store_id), key=lambda o: (o["created_at"], o["id"]), reverse=True)

    def list(self, store_id, query, session):
        found = [o for o in self.orders(store_id)
                 if query.get("start_date", "") <= o["created_at"][:10] <= query.get("end_date", "9999")
                 and query.get("status", o["status"]) == o["status"]]
        return 200, {"status": True, "orders": [
            {k: o[k] for k in ("id", "status", "total", "source_device", "created_at")} for o in found]}

    def summary(self, store_id, query, session):
        orders = self.orders(store_id)
        today = datetime.now().strftime("%Y-%m-%d")

        def count(keep):
            picked = [o for o in orders if keep(o)]
            return {"count": len(picked), "total": round(sum(o["total"] for o in picked), 3)}

        return 200, {"status": True, "today": count(lambda o: o["created_at"].startswith(today)),
                     "all": count(lambda o: True), "mobile": count(lambda o: o["source"] == "mobile"),
                     "web": count(lambda o: o["source"] == "web"),
                     "latest": [{k: o[k] for k in ("id", "status", "total", "source", "created_at")}
                                for o in orders[:LATEST]]}


ROUTES = {"api/catalog/categories.php": "categories", "api/catalog/products.php": "products",
          "api/orders/create.php": "create", "api/orders/list.php": "list",
          "api/dashboard/summary.php": "summary"}


class Handler(BaseHTTPRequestHandler):
    store = None

    def answer(self, code, body):
        raw = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def handle_call(self, method):
        url = urlparse(self.path)
        path = url.path.removeprefix("/store/")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = {}
        if method == "POST":
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            except ValueError:
                return self.answer(400, {"status": False, "msg": "Invalid JSON"})
        if (method, path) == ("POST", "api/auth/login.php"):
            return self.answer(*self.store.login(body))
        name = ROUTES.get(path)
        if name is None or (method == "POST") != (name == "create"):
            return self.answer(404, {"status": False, "msg": "Not found"})
        auth = self.headers.get("Authorization", "")
        session = self.store.tokens.get(auth.removeprefix("Bearer "))
        if not auth.startswith("Bearer ") or session is None:
            return self.answer(401, {"status": False, "msg": "Unauthorized"})
        try:
            store_id = int(body.get("store_id") if method == "POST" else query.get("store_id"))
        except (TypeError, ValueError):
            store_id = None
        if store_id not in session[0]["stores"]:
            return self.answer(403, {"status": False, "msg": "No access to this store"})
        self.answer(*getattr(self.store, name)(store_id, body if method == "POST" else query, session))

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "store-data.json"))
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Serving the store API on http://127.0.0.1:{server.server_port}/store/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
