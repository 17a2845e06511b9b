#!/usr/bin/env python3
"""NET-BO stand-in: a small HTTPS server on localhost that replaces, for trying the app here, the
NET-BO backoffice API, its companies service, the licence panel and the update server, none of
which can be reached from this machine. Its data lives in memory, seeded from stubs/seed.json; it
checks passwords and tokens, pages, filters by date, and stores the guides and lines it is sent.
The licence panel always refuses (the app then runs on its own trial).

Usage: netbo_stub.py PORT CERT.pem KEY.pem
"""
import datetime
import email.parser
import hashlib
import json
import math
import os
import secrets
import ssl
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1])
HERE = os.path.dirname(os.path.abspath(__file__))
SEED = json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8"))
TOKENS = {}  # token -> (db, user); a restart forgets them
INSTALLER = b"X64 Guias 1.0.1 - ficheiro de teste do servidor substituto\n" * 4000
MANIFEST = {
    "versionCode": 2, "versionName": "1.0.1",
    "url": f"https://localhost:{PORT}/updates/x64-guias-1.0.1-setup.exe",
    "notes": "Versão 1.0.1: correções e melhorias.",
    "sha256": hashlib.sha256(INSTALLER).hexdigest(),
}


def seed_guides(co):
    """Turns the seed's guides (dated in days before today) into stored guides with ids."""
    out, today = [], datetime.date.today()
    for i, g in enumerate(co.get("guides", []), start=1):
        client = next(c for c in co["clients"] if c["id"] == g["client_id"])
        head = {"id": i, "fo_doc_number": g["fo_doc_number"], "draft": g["draft"],
                "date": (today - datetime.timedelta(days=g["days_ago"])).isoformat(), "hour": g["hour"],
                "client_fo_id": client["fo_id"], "client_name": client["name"],
                "origin_store": g["origin_store"], "at_code": g["at_code"], "cancelled": 0}
        head["lines"] = []
        for l in g["lines"]:
            head["lines"].append(line_for(co, head, l["article_id"], l["quantity"]))
        out.append(head)
    co["guides"] = out


def line_for(co, guide, article_id, quantity):
    p = next((p for p in co["products"] if p["id"] == article_id and not p["deleted"]), None)
    if p is None:
        return None
    return {"row_id": len(guide.get("lines", [])) + 1, "article_id": p["id"], "product_name": p["name"],
            "quantity": quantity, "unidade_name": p["sale_unit_name"] or p.get("unidade_name", ""), "deleted": 0}


for _co in SEED["companies"].values():
    seed_guides(_co)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, msg):
        self.send(code, {"error": msg})

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")

    def form(self):
        """Reads a urlencoded or multipart/form-data body into a dict of strings."""
        raw, ctype = self.raw, self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            return {p.get_param("name", header="content-disposition"): p.get_payload(decode=True).decode()
                    for p in msg.get_payload()}
        return {k: v[0] for k, v in urllib.parse.parse_qs(raw.decode()).items()}

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        # The body is always read, so that a refused request leaves the kept-alive connection clean.
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        url = urllib.parse.urlparse(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        path = url.path
        if path == "/companies/detailed":
            co = SEED["companies"].get(q.get("company", ""))
            return self.send(200, {"not_found": True} if co is None else
                             {"server": {"url": f"localhost:{PORT}"}, "data": {"name": co["name"]}})
        if path == "/api/check":
            return self.send(200, {"valid": False, "message": "Este computador não tem licença ativa."})
        if path == "/updates/manifest.json":
            return self.send(200, MANIFEST)
        if path == MANIFEST["url"].split(str(PORT), 1)[1]:
            return self.send(200, INSTALLER, "application/octet-stream")
        co = SEED["companies"].get(q.get("db", ""))
        if co is None:
            return self.error(404, "Base de dados desconhecida.")
        if path == "/v2/login" and method == "POST":
            f = self.form()
            u = next((u for u in co["users"] if u["login"] == f.get("login") and u["passwd"] == f.get("passwd")), None)
            if u is None:
                return self.error(401, "Invalid user or password")
            token = secrets.token_hex(16)
            TOKENS[token] = (q["db"], u)
            return self.send(200, {"api_token": token, "user": {"id": u["id"], "name": u["name"], "login": u["login"]}})
        auth = self.headers.get("Authorization", "")
        who = TOKENS.get(auth.removeprefix("Bearer "))
        if who is None or who[0] != q["db"]:
            return self.error(401, "Unauthorized")
        user = who[1]
        if path == "/refresh_api_token" and method == "POST":
            del TOKENS[auth.removeprefix("Bearer ")]
            token = secrets.token_hex(16)
            TOKENS[token] = who
            return self.send(200, {"api_token": token})
        if path == "/clients/list":
            rows = sorted(co["clients"], key=lambda c: c["name"].lower(), reverse=q.get("sort_dir") == "desc")
            limit, offset = int(q.get("limit", 50)), int(q.get("offset", 0))
            return self.send(200, {"results": rows[offset:offset + limit],
                                   "metadata": {"page": offset // limit + 1, "total_pages": max(1, math.ceil(len(rows) / limit))}})
        if path == "/groups/list":
            return self.send(200, {"groups": {str(g["id"]): {"id": g["id"], "name": g["name"], "deleted": g["deleted"],
                                                             "aux": json.dumps({"button_bg_color": g["color"]})}
                                              for g in co["groups"]}})
        if path == "/products/list":
            return self.send(200, co["products"])
        if path == "/units/list":
            return self.send(200, co["units"])
        if path == "/stores/list":
            mine = user["stores"] or ([] if q.get("bypass_auth") != "true" else [s["id"] for s in co["stores"]])
            return self.send(200, [s for s in co["stores"] if s["id"] in mine])
        if path == "/document_types/list":
            return self.send(200, co["document_types"])
        if path.startswith("/movements/"):
            return self.movements(co, path, method, q)
        return self.error(404, "Pedido desconhecido.")

    def movements(self, co, path, method, q):
        stores = {s["id"]: s for s in co["stores"] if not s["deleted"]}
        if path == "/movements/create" and method == "POST":
            f = self.form()
            if f.get("type") != "transport_documents":
                return self.error(400, "Tipo de movimento inválido.")
            h = json.loads(f.get("headers", "{}"))
            client = next((c for c in co["clients"] if c["fo_id"] == h.get("client_fo_id") and not c["deleted"]), None)
            if client is None:
                return self.error(400, "Cliente inexistente.")
            if h.get("origin_store") not in stores:
                return self.error(400, "Loja de origem inexistente.")
            if h.get("document_type_id") not in [d["id"] for d in co["document_types"] if d["fo_id"] == "AT_GT"]:
                return self.error(400, "Tipo de documento inválido.")
            g = {"id": max([g["id"] for g in co["guides"]], default=0) + 1, "fo_doc_number": None, "draft": int(h.get("draft", 1)),
                 "date": h["date"], "hour": h["hour"], "client_fo_id": client["fo_id"], "client_name": client["name"],
                 "origin_store": h["origin_store"], "at_code": None, "cancelled": 0, "lines": []}
            co["guides"].append(g)
            return self.send(200, {"headers": {"id": g["id"]}})
        if q.get("type") != "transport_documents":
            return self.error(400, "Tipo de movimento inválido.")
        if path == "/movements/list":
            rows = [g for g in co["guides"] if q.get("date_from", "") <= g["date"] <= q.get("date_to", "9999")
                    and (g["draft"] == 0 or q.get("show_drafts") == "1")]
            return self.send(200, {"transport_documents": [
                {k: v for k, v in g.items() if k != "lines"} | {"origin_store_name": stores.get(g["origin_store"], {}).get("name")}
                for g in rows]})
        g = next((g for g in co["guides"] if str(g["id"]) == q.get("id")), None)
        if g is None:
            return self.error(404, "Guia não encontrada.")
        if path == "/movements/detailed":
            return self.send(200, {"headers": {k: v for k, v in g.items() if k != "lines"}, "details": g["lines"]})
        if path == "/movements/line" and q.get("operation") == "create":
            try:
                line = json.loads(q.get("line", ""))
                added = line_for(co, g, int(line["article_id"]), float(line["quantity"]))
            except (ValueError, KeyError, TypeError):
                return self.error(400, "Linha inválida.")
            if added is None:
                return self.error(400, "Artigo inexistente.")
            g["lines"].append(added)
            return self.send(200, {"line": added})
        return self.error(404, "Pedido desconhecido.")


server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
ctx.load_cert_chain(sys.argv[2], sys.argv[3])
server.socket = ctx.wrap_socket(server.socket, server_side=True)
print(f"NET-BO stand-in on https://localhost:{PORT}", flush=True)
server.serve_forever()
