#!/usr/bin/env python3
"""Stand-in for the app's web API (not part of the app), on 127.0.0.1:8090.

POST /api/<n> (form-encoded, or multipart for 7) answers the JSON the app reads; POST /sms is the
phone's SMS network; GET /images/<name> serves uploads. State is a sqlite file in
$IXTAFEN_RUN_DIR. XMPP accounts, relayed messages and new-friend notices go to Prosody through
mod_ixtafen's HTTP endpoints. Started by start-servers.sh.
"""
import json
import mimetypes
import os
import secrets
import sqlite3
import threading
import time
import urllib.parse
import urllib.request
import uuid
from email.parser import BytesParser
from email.policy import default
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

RUN = os.environ.get("IXTAFEN_RUN_DIR", "/tmp/ixtafen-servers")
IMAGES = os.path.join(RUN, "images")
DOMAIN = "localhost"
PROSODY = "http://127.0.0.1:30080/ixtafen/"
XMPP_PASSWORD = "XMPP_PASSWORD_PLACEHOLDER"  # the password IxtafenXMPPCore logs in with
AUTH_NUMBER = "+15550000000"  # the number sign-up SMS are sent to

os.makedirs(IMAGES, exist_ok=True)
db = sqlite3.connect(os.path.join(RUN, "webapi.db"), check_same_thread=False)
db.executescript("""
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, jid TEXT UNIQUE, phone_number TEXT, device TEXT, sms_credits INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS sms_checks (phone_number TEXT PRIMARY KEY, token TEXT, verified INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS sms (sender TEXT, receiver TEXT, body TEXT, at INTEGER);
CREATE TABLE IF NOT EXISTS contacts (user_jid TEXT, jid TEXT);
CREATE TABLE IF NOT EXISTS blocks (user_jid TEXT, blocked_user_jid TEXT, reason TEXT, category TEXT, open_date TEXT, redeemed INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS emails (info TEXT, name TEXT, email TEXT, messages TEXT, with_jid TEXT, at INTEGER);
CREATE TABLE IF NOT EXISTS push (user_jid TEXT PRIMARY KEY, registration_id TEXT);
CREATE TABLE IF NOT EXISTS relays (username TEXT, message TEXT);
""")
lock = threading.Lock()


def prosody(path, data):
    if isinstance(data, dict):
        data = urllib.parse.urlencode(data)
    urllib.request.urlopen(PROSODY + path, data.encode(), timeout=10).read()


def mutual(a, b):
    return db.execute("SELECT COUNT(*) FROM contacts x JOIN contacts y ON x.jid = y.jid"
                      " WHERE x.user_jid = ? AND y.user_jid = ?", (a, b)).fetchone()[0]


def deliver_relays(jid):
    for rowid, message in db.execute("SELECT rowid, message FROM relays WHERE username = ?", (jid,)).fetchall():
        prosody("route", message)
        db.execute("DELETE FROM relays WHERE rowid = ?", (rowid,))


def register(p):
    jid, device = p["username"], uuid.uuid4().hex
    db.execute("INSERT INTO users (jid, phone_number, device) VALUES (?, ?, ?) ON CONFLICT(jid)"
               " DO UPDATE SET phone_number = excluded.phone_number, device = excluded.device",
               (jid, p["phone_number"], device))
    db.execute("DELETE FROM sms_checks WHERE phone_number = ?", (p["phone_number"],))
    prosody("register", {"user": jid, "password": XMPP_PASSWORD})
    deliver_relays(jid)
    for (friend,) in db.execute("SELECT DISTINCT user_jid FROM contacts WHERE jid = ? AND user_jid != ?", (jid, jid)).fetchall():
        prosody("route", '<message type="chat" from="%s" to="%s@%s">'
                '<NewFriend xmlns="http://jabber.org/protocol/custom/newFriend">%s</NewFriend>'
                '<NewFriendMutual xmlns="http://jabber.org/protocol/custom/newFriendMutual">%d</NewFriendMutual>'
                '</message>' % (DOMAIN, friend, DOMAIN, escape(jid), mutual(friend, jid)))
    (user_id,) = db.execute("SELECT id FROM users WHERE jid = ?", (jid,)).fetchone()
    redemptions = [{"redemption_user_jid": r[0], "redemption_reason": r[1], "redemption_reason_category": r[2],
                    "redemption_open_date": r[3], "redemption_thread_id": ""}
                   for r in db.execute("SELECT user_jid, reason, category, open_date FROM blocks"
                                       " WHERE blocked_user_jid = ? AND redeemed = 1", (jid,))]
    return {"status": "success", "device": device, "id": str(user_id), "jid": jid, "redemptions": redemptions}


def block(p):
    db.execute("INSERT INTO blocks (user_jid, blocked_user_jid, reason, category, open_date) VALUES (?, ?, ?, ?, ?)",
               (p["user_jid"], p["blocked_user_jid"], p["block_reason"], p["block_reason_category"], p["block_open_date"]))
    return {"status": "success"}


def contacts(p):
    me = p["user_jid"]
    db.execute("DELETE FROM contacts WHERE user_jid = ?", (me,))
    for c in json.loads(p["contacts"]) or []:
        db.execute("INSERT INTO contacts VALUES (?, ?)", (me, c["jid"]))
    rows = db.execute("SELECT DISTINCT users.jid FROM contacts JOIN users ON users.jid = contacts.jid"
                      " WHERE contacts.user_jid = ?", (me,)).fetchall()
    return {"status": "success", "contacts": [{"jid": j, "mutual_count": mutual(me, j)} for (j,) in rows]}


def relay(p):
    db.execute("INSERT INTO relays VALUES (?, ?)", (p["username"], p["message"]))
    if db.execute("SELECT 1 FROM users WHERE jid = ?", (p["username"],)).fetchone():
        deliver_relays(p["username"])
    return {"status": "success"}


def lookup(p):
    row = db.execute("SELECT jid, phone_number FROM users WHERE jid = ?", (p["username"],)).fetchone()
    if row is None:
        return {"status": "failed"}
    return {"status": "success", "jid": row[0], "first_name": row[1], "last_name": ""}


def push(p):
    db.execute("INSERT OR REPLACE INTO push VALUES (?, ?)", (p["user_jid"], p["registration_id"]))
    return {"status": "success"}


def unlock(p):
    db.execute("UPDATE blocks SET redeemed = 1, open_date = '0' WHERE user_jid = ? AND blocked_user_jid = ?",
               (p["user_jid"], p["blocked_user_jid"]))
    return {"status": "success"}


def upload(p):
    pic = p["pic"]
    name = uuid.uuid4().hex + os.path.splitext(pic.get_filename() or "")[1]
    with open(os.path.join(IMAGES, name), "wb") as f:
        f.write(pic.get_payload(decode=True))
    return {"status": "success", "url": name}


def status(p):
    credits, device = db.execute("SELECT sms_credits, device FROM users WHERE jid = ?", (p["user_jid"],)).fetchone()
    return {"status": "success", "sms_credits": str(credits),
            "current_date": time.strftime("%Y-%m-%d", time.gmtime()), "device": device}


def email(p):
    if "@" not in p["email"]:
        return {"status": "failed"}
    db.execute("INSERT INTO emails VALUES (?, ?, ?, ?, ?, ?)",
               (p["info"], p["name"], p["email"], p["messages"], p["with"], int(time.time())))
    return {"status": "success", "email_sent": 1}


def sms_credits(p):
    db.execute("UPDATE users SET sms_credits = ? WHERE jid = ?", (int(p["sms_credit"]), p["user_jid"]))
    return {"status": "success"}


def sms_check(p):
    row = db.execute("SELECT token, verified FROM sms_checks WHERE phone_number = ?", (p["phone_number"],)).fetchone()
    if row is None:
        row = (str(secrets.randbelow(900000) + 100000), 0)
        db.execute("INSERT INTO sms_checks VALUES (?, ?, 0)", (p["phone_number"], row[0]))
    if row[1]:
        return {"status": "1"}
    return {"status": "0", "token": row[0], "auth_number": AUTH_NUMBER}


def sms(p):
    db.execute("INSERT INTO sms VALUES (?, ?, ?, ?)", (p["from"], p["to"], p["body"], int(time.time())))
    if p["to"] == AUTH_NUMBER:
        db.execute("UPDATE sms_checks SET verified = 1 WHERE phone_number = ? AND token = ?",
                   (p["from"], p["body"].strip()))
    return {"status": "success"}


ROUTES = {"/api/0": register, "/api/1": block, "/api/2": contacts, "/api/3": relay, "/api/4": lookup,
          "/api/5": push, "/api/6": unlock, "/api/7": upload, "/api/8": status, "/api/9": email,
          "/api/11": sms_credits, "/api/12": sms_check, "/sms": sms}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        name = os.path.basename(self.path[len("/images/"):]) if self.path.startswith("/images/") else ""
        path = os.path.join(IMAGES, name)
        if not name or not os.path.isfile(path):
            return self.answer(404, b"")
        with open(path, "rb") as f:
            self.answer(200, f.read(), mimetypes.guess_type(name)[0] or "application/octet-stream")

    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            return self.answer(404, b"")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/"):
            msg = BytesParser(policy=default).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            p = {part.get_param("name", header="content-disposition"): part for part in msg.iter_parts()}
        else:
            p = dict(urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True))
        try:
            with lock, db:
                reply, code = route(p), 200
        except Exception as e:
            self.log_error("%s failed: %r", self.path, e)
            reply, code = {"status": "failed"}, 500
        self.answer(code, json.dumps(reply).encode())


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8090), Handler).serve_forever()
