#!/usr/bin/env python3
# STAND-IN for the app's station server, for local runs and tests only. NOT the real server.
# Python 3 standard library only, state in memory. Does the work of ../shared/SERVER.md for real,
# has an /admin/... surface (no auth) playing the station's other clients, and stand-ins for
# Open-Meteo (/openmeteo), ListenBrainz (/listenbrainz) and Nominatim (/nominatim).
# Start: python3 stubs/station.py --port 0 [--device Pixel] [--device Laptop:desktop]
# Prints "port N" first, then "device ID KIND 'NAME' refresh_token=..." per --device.
import argparse, json, re, secrets, sys, threading, time, traceback, types, unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote, quote

USER = "u1"       # the one user who owns every device
ONLINE_S = 90     # a device counts as online this long after its last poll ended
KINDS = {"message", "delete", "send", "state", "action", "action_cancel", "subscriptions"}
SEND_KINDS = {"link", "text", "clipboard", "ring", "ring_stop"}

class HttpError(Exception):
    def __init__(self, status, body):
        self.status, self.body = status, body

def fail(status, msg, **kw):
    return HttpError(status, dict(error=msg, **kw))

def need(v, msg, status=404):
    if v is None: raise fail(status, msg)
    return v

class Raw:
    def __init__(self, data, ctype, headers=()):
        self.data, self.ctype, self.headers = data, ctype, list(headers)

# --- state: one user owns every device; all of it in memory
S = types.SimpleNamespace()
S.cv = threading.Condition()   # guards all state; notified whenever an event is queued
S.part_size = 1 << 20
S.seq = 0                      # one counter for all queued events: the poll cursors
S.ids = {}
S.devices, S.tokens, S.refresh, S.user, S.widgets, S.buttons = {}, {}, {}, {}, {}, {}
S.files, S.uploads, S.actions, S.caps, S.subs = {}, {}, {}, {}, {}
S.log = {k: [] for k in ("phone", "automation-events", "results", "presses", "transfers")}
S.app, S.images, S.forecasts, S.listens, S.places = None, {}, {}, {}, []

def new_id(prefix):
    S.ids[prefix] = S.ids.get(prefix, 0) + 1
    return S.ids[prefix] if prefix == "a" else f"{prefix}{S.ids[prefix]}"

def add_device(name, kind="phone", can_receive=True):
    if kind not in ("phone", "desktop", "web"): raise fail(400, "kind must be phone, desktop or web")
    with S.cv:
        d = dict(id=new_id("d"), name=name or "Device", kind=kind, can_receive=bool(can_receive),
                 online=None, refresh_token="rt_" + secrets.token_urlsafe(24), events=[], waiting=0, last_poll=0)
        S.devices[d["id"]] = d
        S.refresh[d["refresh_token"]] = d["id"]
        return d, issue(d["id"])

def issue(dev):
    tok = "at_" + secrets.token_urlsafe(24)   # opaque, not a JWT: the app then asks /auth/me
    S.tokens[tok] = dev
    return tok

def device_of(token):
    with S.cv:
        return S.devices.get(S.tokens.get(token))

def device(dev_id):
    return need(S.devices.get(dev_id), f"No such device: {dev_id}")

def targets(to, default_all=False):
    if to is None and default_all: return list(S.devices)
    ids = to.split(",") if isinstance(to, str) else to
    if not isinstance(ids, list) or not ids: raise fail(400, "'to' must list at least one device id")
    for i in ids:
        if str(i) not in S.devices: raise fail(400, f"Unknown device: {i}")
    return list(dict.fromkeys(str(i) for i in ids))

def online(d):
    if d["online"] is not None: return bool(d["online"])
    return d["waiting"] > 0 or time.time() - d["last_poll"] < ONLINE_S

def queue(dev_ids, event):
    with S.cv:
        for i in dev_ids:
            if i in S.devices:
                S.seq += 1
                S.devices[i]["events"].append((S.seq, event["event"], event))
        S.cv.notify_all()

def state(*what, to=None):
    queue(to or list(S.devices), {"event": "state", "what": list(what)})

def send(sender, to, kind, **fields):
    ev = {"event": "send", "kind": kind, "from": {"id": sender["id"], "name": sender["name"]}}
    ev.update({k: v for k, v in fields.items() if v is not None})
    with S.cv:
        S.log["transfers"].append(dict(ev, id=new_id("t"), time=time.time(), to=to))
    queue(to, ev)

def store_file(sender, to, name, mime, data):
    f = dict(id=secrets.token_hex(8), name=name or "file", size=len(data), mime=mime or "application/octet-stream")
    S.files[f["id"]] = dict(f, data=bytes(data))
    send(sender, to, "file", file=f)

ROUTES = []

def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile(pattern), fn, auth))
        return fn
    return deco

def admin(method, pattern):   # the admin surface: no auth, it plays the station's other clients
    return route(method, "/admin" + pattern, auth=False)

def pick(body, *names):
    return {n: body[n] for n in names if body.get(n) is not None}

def num(v, what, default=None):
    if v is None or v == "": return default
    try:
        return max(0, int(float(v)))
    except (ValueError, OverflowError):
        raise fail(400, f"Bad {what}: {v}")

# --- sign-in and tokens
@route("GET", r"/healthz", auth=False)
def healthz(h):
    return {"ok": True}

@route("POST", r"/device/refresh", auth=False)
def refresh(h):
    with S.cv:
        dev = S.refresh.get(str(h.json().get("refresh_token", "")))
        if dev not in S.devices: raise fail(401, "Invalid refresh token.", code="INVALID_REFRESH")
        return {"access_token": issue(dev)}

@route("GET", r"/auth/me")
def auth_me(h):
    return {"user_id": USER}

@route("POST", r"/state/phone")
def state_phone(h):
    b = h.json()
    if not isinstance(b.get("label"), str) or not isinstance(b.get("charging"), bool):
        raise fail(400, "label (string) and charging (boolean) are required")
    with S.cv:
        S.user["phone"] = b
        S.log["phone"].append({"device": h.device["id"], "at": time.time(), "body": b})
    state("all")
    return {}

# --- long poll
@route("GET", r"/notifications/wait")
def wait(h):
    d, q = h.device, h.q
    kinds = {k for k in q.get("kinds", "").split(",") if k in KINDS}
    timeout = min(num(q.get("timeout"), "timeout", 30), 300)
    since, st, want_state = num(q.get("since"), "cursor"), num(q.get("state"), "cursor"), "state" in kinds
    with S.cv:
        d["waiting"] += 1
        try:
            if since is None:   # no cursor yet: answer at once with the current ones
                return {"events": [], "next": S.seq, "state": S.seq}
            since = min(since, S.seq)   # a cursor from an earlier run restarts at "now"
            st = S.seq if st is None else min(st, S.seq)
            end = time.monotonic() + timeout
            while True:
                evs = [e for s, k, e in d["events"]
                       if (k == "state" and want_state and s > st) or (k != "state" and k in kinds and s > since)]
                left = end - time.monotonic()
                if evs or left <= 0: return {"events": evs, "next": S.seq, "state": S.seq if want_state else st}
                S.cv.wait(left)
        finally:
            d["waiting"] -= 1
            d["last_poll"] = time.time()

# --- devices and sending
@route("GET", r"/transfers/devices")
def devices(h):
    with S.cv:
        return {"devices": [dict(id=d["id"], name=d["name"], kind=d["kind"], online=online(d),
                                 can_receive=d["can_receive"], self=d is h.device) for d in S.devices.values()]}

@route("POST", r"/transfers")
def transfers(h):
    if "to" in h.q:   # raw file: recipients in the query, URL-encoded name in X-Filename
        name = unquote(h.headers.get("X-Filename", "")).strip()
        store_file(h.device, targets(h.q["to"]), name, h.headers.get("Content-Type"), h.body)
        return {}
    b = h.json()
    kind = b.get("kind")
    if kind not in SEND_KINDS: raise fail(400, f"Unknown kind: {kind}")
    if kind == "link" and not b.get("url") or kind in ("text", "clipboard") and not isinstance(b.get("text"), str):
        raise fail(400, "A link needs url, text and clipboard need text")
    send(h.device, targets(b.get("to")), kind, **pick(b, "url", "title", "text"))
    return {}

@route("POST", r"/transfers/uploads")
def upload_start(h):
    b = h.json()
    if not isinstance(b.get("size"), int) or b["size"] <= 0 or not b.get("name"):
        raise fail(400, "name and a positive size are required")
    u = dict(id="up_" + secrets.token_hex(8), owner=h.device["id"], name=str(b["name"]), size=b["size"],
             mime=b.get("mime"), to=targets(b.get("to")), data=bytearray(), done=False)
    with S.cv:
        S.uploads[u["id"]] = u
    return {"upload": u["id"], "part_size": S.part_size}

@route("PUT", r"/transfers/uploads/([^/]+)")
def upload_part(h, uid):
    with S.cv:
        u = S.uploads.get(uid)
        if u is None or u["owner"] != h.device["id"]: raise fail(404, "No such upload.")
        off, got = need(num(h.q.get("offset"), "offset"), "offset is required", 400), len(u["data"])
        if u["done"] or off < got:
            raise HttpError(409, {"received": u["size"] if u["done"] else got, "error": "That part is already here."})
        if off > got: raise HttpError(409, {"received": got, "error": f"Expected offset {got}."})
        if got + len(h.body) > u["size"]: raise fail(400, "More bytes than the upload's size.")
        u["data"] += h.body
        if len(u["data"]) < u["size"]: return {"received": len(u["data"])}
        u["done"], data, u["data"] = True, u["data"], bytearray()
    store_file(h.device, u["to"], u["name"], u["mime"], data)
    return {}

@route("GET", r"/transfers/files/([^/]+)")
def file_get(h, fid):
    f = need(S.files.get(fid), "No such file.")
    return Raw(f["data"], f["mime"], [("Content-Disposition", "attachment; filename*=UTF-8''" + quote(f["name"]))])

# --- automations
@route("PUT", r"/automations/capabilities")
def caps_put(h):
    S.caps[h.device["id"]] = h.json(any_type=True)
    return {}

@route("GET", r"/automations/subscriptions")
def subs_get(h):
    return {"triggers": S.subs.get(h.device["id"], [])}

@route("POST", r"/automations/events")
def auto_event(h):
    b = h.json()
    need(b.get("type"), "type is required", 400)
    with S.cv:
        S.log["automation-events"].append(dict(b, device=h.device["id"], received=time.time()))
    return {}

@route("POST", r"/automations/results")
def auto_result(h):
    b, d = h.json(), h.device
    with S.cv:
        a = S.actions.get(str(b.get("id")))
        if a is None or d["id"] not in a["to"]: raise fail(404, "No such action.")
        if a["status"] == "answered" and a["answered_by"] != d["id"]:
            on = S.devices.get(a["answered_by"], {}).get("name", "another device")
            raise HttpError(409, {"code": "CLOSED", "error": f"Already answered on {on}", "answered_on": on})
        S.log["results"].append(dict(b, device=d["id"], received=time.time(), late=a["status"] != "open"))
        if a["status"] != "open":   # same device again, or a late answer to a cancelled action
            return {}
        a.update(status="answered", answered_by=d["id"], result=b)
        others = [i for i in a["to"] if i != d["id"]]
    queue(others, {"event": "action_cancel", "action_id": a["id"], "reason": "answered_elsewhere", "answered_on": d["name"]})
    return {}

@route("GET", r"/automations/actions/open")
def open_actions(h):
    now = time.time()
    with S.cv:
        return {"actions": [{"id": a["id"]} for a in S.actions.values() if a["status"] == "open"
                            and h.device["id"] in a["to"] and not (a["expires_at"] and a["expires_at"] < now)]}

# --- home
@route("GET", r"/users/(?:" + USER + "|me)")
def user_get(h):
    with S.cv:
        return {k: v for k, v in S.user.items() if v is not None}

@route("GET", r"/users/(?:" + USER + "|me)/widgets")
def widgets(h):
    with S.cv:
        return {"widgets": [{k: w[k] for k in ("id", "type", "title", "newtab", "page")}
                            for w in S.widgets.values() if not w["deleted"]]}

def widget(wid):
    w = S.widgets.get(unquote(wid))
    if w is None or w["deleted"]: raise fail(404, "This widget was deleted." if w else "No such widget.")
    return w

@route("GET", r"/users/(?:" + USER + "|me)/widgets/([^/]+)")
def widget_get(h, wid):
    return widget(wid)["data"]

@route("POST", r"/buttons/(?:" + USER + "|me)/([^/]+)/press")
def press(h, automation):
    automation, b = unquote(automation), h.json()
    reply = dict(S.buttons.get(automation, {}))
    status = int(reply.pop("status", 200))
    with S.cv:
        S.log["presses"].append(dict(automation=automation, device=h.device["id"], at=time.time(), body=b))
    if status >= 400: raise HttpError(status, reply or {"error": "Press failed."})
    state("variables")
    return reply

# --- app update and images
@route("GET", r"/app/android/latest")
def app_latest(h):
    a = need(S.app, "No app version published.")
    return {"version_code": a["version_code"], "version_name": a["version_name"],
            "url": f"{h.base()}/app/android/apk/{a['version_code']}.apk"}

@route("GET", r"/app/android/apk/(\d+)\.apk", auth=False)
def app_apk(h, code):
    if S.app is None or str(S.app["version_code"]) != code: raise fail(404, "No such APK.")
    return Raw(S.app["apk"], "application/vnd.android.package-archive")

@route("GET", r"/images/(.+)", auth=False)
def image_get(h, path):
    ctype, data = need(S.images.get(path), "No such image.")
    return Raw(data, ctype)

# --- third-party stand-ins
@route("GET", r"/openmeteo/v1/forecast", auth=False)
def openmeteo(h):
    try:
        lat, lon = float(h.q["latitude"]), float(h.q["longitude"])
    except (KeyError, ValueError):
        raise HttpError(400, {"error": True, "reason": "latitude and longitude are required"})
    f = S.forecasts.get(f"{lat:.2f},{lon:.2f}") or S.forecasts.get("*")
    if f is None: raise HttpError(503, {"error": True, "reason": "No forecast set (POST /admin/forecast)."})
    return dict({"latitude": lat, "longitude": lon}, **f)

@route("GET", r"/listenbrainz/1/user/([^/]+)/listens", auth=False)
def listenbrainz(h, user):
    user = unquote(user)
    if user not in S.listens: raise HttpError(404, {"code": 404, "error": f"Cannot find user: {user}"})
    count = min(num(h.q.get("count"), "count", 25), 1000)
    items = sorted(S.listens[user], key=lambda l: -int(l.get("listened_at", 0)))[:count]
    return {"payload": {"count": len(items), "user_id": user, "listens": items}}

def fold(s):   # case- and accent-blind, like Nominatim's matching
    return "".join(c for c in unicodedata.normalize("NFKD", s.casefold()) if not unicodedata.combining(c))

@route("GET", r"/nominatim/search", auth=False)
def nominatim(h):
    words = [w for w in re.split(r"[\s,]+", fold(h.q.get("q", ""))) if w]
    limit = min(max(num(h.q.get("limit"), "limit", 10), 1), 40)
    try:
        box = [float(v) for v in h.q["viewbox"].split(",")][:4] if h.q.get("viewbox") else None
    except ValueError:
        raise fail(400, "Bad viewbox")
    inside = lambda p: box is not None and len(box) == 4 and min(box[0], box[2]) <= p["lon"] <= max(box[0], box[2]) \
        and min(box[1], box[3]) <= p["lat"] <= max(box[1], box[3])
    hits = [p for p in S.places if words and all(w in fold(p["display_name"] + " " + p["name"]) for w in words)]
    if h.q.get("bounded") == "1":
        hits = [p for p in hits if inside(p)]
    hits.sort(key=lambda p: not inside(p))   # inside the viewbox first, then in the admin's order
    return [dict(p, lat=str(p["lat"]), lon=str(p["lon"])) for p in hits[:limit]]

# --- admin (no auth)
@admin("POST", r"/devices")
def a_device_new(h):
    b = h.json()
    d, tok = add_device(b.get("name"), b.get("kind", "phone"), b.get("can_receive", True))
    return dict(pick(d, "id", "name", "kind", "refresh_token"), access_token=tok)

@admin("GET", r"/devices")
def a_devices(h):
    with S.cv:
        return {"devices": [dict({k: v for k, v in d.items() if k != "events"}, online_now=online(d))
                            for d in S.devices.values()]}

@admin("POST", r"/devices/([^/]+)")
def a_device_set(h, dev):
    b = h.json()
    with S.cv:   # "online": true/false pins it, null goes back to "polled recently"
        device(dev).update({k: b[k] for k in ("name", "kind", "can_receive", "online") if k in b})
    return {}

@admin("POST", r"/devices/([^/]+)/expire")
def a_expire(h, dev):
    with S.cv:
        device(dev)
        gone = [t for t, i in S.tokens.items() if i == dev]
        for t in gone:
            del S.tokens[t]
    return {"expired": len(gone)}

@admin("POST", r"/messages")
def a_message(h):
    b = h.json()
    if not isinstance(b.get("message"), str): raise fail(400, "message is required")
    ev = {"event": "message", "id": str(b.get("id") or secrets.token_hex(6)), "title": b.get("title", ""),
          "message": b["message"], "priority": min(max(int(b.get("priority", 3)), 1), 5), "time": int(time.time())}
    ev.update(pick(b, "sequence_id", "click", "actions"))
    queue(targets(b.get("to"), default_all=True), ev)
    return {"id": ev["id"]}

@admin("POST", r"/deletes")
def a_delete(h):
    b = h.json()
    ev = dict(event="delete", **pick(b, "id", "sequence_id"))
    need(ev.get("id", ev.get("sequence_id")), "id or sequence_id is required", 400)
    queue(targets(b.get("to"), default_all=True), ev)
    return {}

@admin("PUT", r"/subscriptions/([^/]+)")
def a_subs(h, dev):
    b = h.json(any_type=True)
    triggers = b.get("triggers", []) if isinstance(b, dict) else b
    if not isinstance(triggers, list): raise fail(400, "triggers must be a list")
    S.subs[device(dev)["id"]] = triggers
    queue([dev], {"event": "subscriptions"})
    return {}

@admin("POST", r"/actions")
def a_action(h):
    b = h.json()
    act = b.get("action") or {"type": b.get("type"), "params": b.get("params")}
    need(act.get("type"), "type (or action.type) is required", 400)
    auto = b.get("automation", "Test automation")
    ev = {"event": "action", "action": {"type": act["type"], "params": act.get("params") or {}},
          "automation": auto if isinstance(auto, dict) else {"name": str(auto)}}
    if b.get("expires_in") is not None:
        ev["expires_at"] = int(time.time() + float(b["expires_in"]))
    ev.update(pick(b, "expires_at", "test"))
    with S.cv:
        ev["id"] = b["id"] if b.get("id") is not None else new_id("a")
        if str(ev["id"]) in S.actions: raise fail(409, "That action id exists already.")
        to = targets(b.get("to"))
        S.actions[str(ev["id"])] = dict(id=ev["id"], to=to, status="open", answered_by=None, result=None,
                                        expires_at=ev.get("expires_at"), event=ev)
    queue(to, ev)
    return {"id": ev["id"]}

@admin("POST", r"/actions/([^/]+)/cancel")
def a_cancel(h, aid):
    b = h.json()
    with S.cv:
        a = need(S.actions.get(aid), "No such action.")
        to = [i for i in a["to"] if i != a["answered_by"]]
        a["status"] = "cancelled" if a["status"] == "open" else a["status"]
    queue(to, dict({"event": "action_cancel", "action_id": a["id"], "reason": b.get("reason", "automation_stopped")},
                     **pick(b, "answered_on")))
    return {}

@admin("POST", r"/user")
def a_user(h):
    b = h.json()
    keys = [k for k in ("presence", "media", "profile", "last_seen", "phone") if k in b]
    need(keys or None, "Give presence, media, profile, last_seen or phone", 400)
    with S.cv:
        S.user.update({k: b[k] for k in keys})   # null removes the field
    what = b.get("what") or sorted({k if k in ("presence", "media") else "all" for k in keys})
    state(*what)
    return {"what": what}

@admin("POST", r"/widgets")
def a_widget_new(h):
    b = h.json()
    need(b.get("type"), "type is required", 400)
    with S.cv:
        wid = str(b.get("id") or new_id("w"))
        S.widgets.pop(wid, None)
        S.widgets[wid] = dict(id=wid, type=b["type"], title=b.get("title"), newtab=bool(b.get("newtab")),
                              page=bool(b.get("page")), data=b.get("data", {}), deleted=False)
    state("layout")
    return {"id": wid}

@admin("PUT", r"/widgets/([^/]+)/data")
def a_widget_data(h, wid):
    w = widget(wid)
    w["data"] = h.json()
    what = h.q.get("what") or {"custom": f"kit:{w['id']}", "sports": f"sports:{w['id']}",
                               "variable": "variables"}.get(w["type"], "layout")
    state(*what.split(","))
    return {"what": what.split(",")}

@admin("DELETE", r"/widgets/([^/]+)")
def a_widget_del(h, wid):
    widget(wid)["deleted"] = True
    state("layout")
    return {}

@admin("POST", r"/state")
def a_state(h):
    b = h.json()
    if not isinstance(b.get("what"), list) or not b["what"]: raise fail(400, "what must be a non-empty list")
    state(*b["what"], to=targets(b.get("to"), default_all=True))
    return {}

@admin("POST", r"/buttons/([^/]+)")
def a_button(h, automation):
    S.buttons[unquote(automation)] = h.json()
    return {}

@admin("POST", r"/app")
def a_app(h):
    code = need(num(h.q.get("version_code"), "version_code"), "?version_code=N is required", 400)
    S.app = {"version_code": code, "version_name": h.q.get("version_name", str(code)), "apk": h.body}
    return {"version_code": code, "url": f"{h.base()}/app/android/apk/{code}.apk", "size": len(h.body)}

@admin("PUT", r"/images/(.+)")
def a_image(h, path):
    S.images[path] = (h.headers.get("Content-Type") or "application/octet-stream", h.body)
    return {"url": f"{h.base()}/images/{path}"}

@admin("POST", r"/forecast")
def a_forecast(h):
    try:
        key = f"{float(h.q['latitude']):.2f},{float(h.q['longitude']):.2f}" if "latitude" in h.q else "*"
    except (KeyError, ValueError):
        raise fail(400, "Bad latitude/longitude")
    S.forecasts[key] = h.json()
    return {"key": key}

def listed(h, key):
    b = h.json(any_type=True)
    items = b.get(key) if isinstance(b, dict) else b
    if not isinstance(items, list): raise fail(400, f"Give a list of {key}")
    return items

@admin("POST", r"/listens/([^/]+)")
def a_listens(h, user):
    S.listens[unquote(user)] = listed(h, "listens")
    return {"count": len(S.listens[unquote(user)])}

@admin("POST", r"/places")
def a_places(h):
    out = []
    try:
        for i, p in enumerate(listed(h, "places")):
            name = p.get("name") or p.get("display_name", "").split(",")[0]
            out.append(dict(p, place_id=p.get("place_id", i + 1), name=name, display_name=p.get("display_name") or name,
                            lat=float(p["lat"]), lon=float(p.get("lon", p.get("lng")))))
    except (KeyError, TypeError, ValueError, AttributeError):
        raise fail(400, "Each place needs display_name (or name), lat and lon")
    S.places = out
    return {"count": len(out)}

@admin("GET", r"/(phone|automation-events|results|presses|transfers|capabilities|actions)")
def a_read(h, name):
    dev = h.q.get("device")
    with S.cv:
        if name in ("capabilities", "actions"):
            return {name: S.caps if name == "capabilities" else list(S.actions.values())}
        items = [x for x in S.log[name] if not dev or x.get("device") == dev or dev in x.get("to", ())]
        return dict({name: items}, **({"current": S.user.get("phone")} if name == "phone" else {}))

@admin("GET", r"/files/([^/]+)")
def a_file(h, fid):
    f = need(S.files.get(fid), "No such file.")
    return Raw(f["data"], f["mime"])

@admin("GET", r"/events")
def a_events(h):
    with S.cv:
        return {"events": [dict(e, seq=s) for s, _, e in device(h.q.get("device", ""))["events"]], "cursor": S.seq}

# --- HTTP plumbing
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "station-stub/1"
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("station: " + fmt % args + "\n")

    def base(self):   # URLs handed out use the Host the caller used (e.g. 10.0.2.2 from an emulator)
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def read_body(self):
        if "chunked" not in self.headers.get("Transfer-Encoding", "").lower():
            n = int(self.headers.get("Content-Length") or 0)
            return self.rfile.read(n) if n > 0 else b""
        out = bytearray()
        while True:
            n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if n == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return bytes(out)
            out += self.rfile.read(n)
            self.rfile.readline()

    def json(self, any_type=False):
        try:
            v = json.loads(self.body.decode("utf-8") or "{}")
        except (ValueError, UnicodeDecodeError):
            raise fail(400, "The body is not JSON.")
        if not any_type and not isinstance(v, dict): raise fail(400, "The body must be a JSON object.")
        return v

    def reply(self, status, payload, headers=()):
        if isinstance(payload, Raw):
            data, ctype, headers = payload.data, payload.ctype, payload.headers
        else:
            data, ctype = json.dumps(payload).encode(), "application/json; charset=utf-8"
        try:
            self.send_response(status)
            for k, v in [("Content-Type", ctype), ("Content-Length", str(len(data))), ("Cache-Control", "no-store")] + list(headers):
                self.send_header(k, v)
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(data)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    def handle_any(self):
        u = urlsplit(self.path)
        path = re.sub(r"/+", "/", u.path)
        path = path[4:] if path.startswith("/api/") else path   # apiUrl may also be http://127.0.0.1:PORT/api
        self.q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.body = self.read_body()   # always read first so a keep-alive connection stays in step
        method, found = "GET" if self.command == "HEAD" else self.command, False
        for m, rx, fn, auth in ROUTES:
            mt = rx.fullmatch(path)
            found = found or bool(mt)
            if not mt or m != method: continue
            try:
                if auth:
                    hdr = self.headers.get("Authorization", "")
                    self.device = device_of(hdr[7:].strip()) if hdr[:7].lower() == "bearer " else None
                    if self.device is None:
                        raise HttpError(401, {"error": "Missing or invalid access token.", "code": "UNAUTHORIZED"})
                return self.reply(200, fn(self, *mt.groups()))
            except HttpError as e:
                return self.reply(e.status, e.body, [("WWW-Authenticate", "Bearer")] if e.status == 401 else [])
            except Exception as e:
                traceback.print_exc()
                return self.reply(500, {"error": f"Stub error: {e}"})
        self.reply(405 if found else 404, {"error": "Method not allowed." if found else "Not found."})

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = handle_any

def main():
    p = argparse.ArgumentParser(description="Stand-in for the app's station server (local runs and tests only).")
    p.add_argument("--port", type=int, default=8787, help="on 127.0.0.1; 0 picks a free one")
    p.add_argument("--device", action="append", default=[], metavar="NAME[:KIND]", help="create a device; repeatable")
    p.add_argument("--part-size", type=int, default=1 << 20, help="part_size of resumable uploads")
    p.add_argument("--verbose", action="store_true", help="log requests to stderr")
    a = p.parse_args()
    specs = {d: (d.partition(":")[0], d.partition(":")[2] or "phone") for d in a.device}
    for d, (_, kind) in specs.items():
        if kind not in ("phone", "desktop", "web"):
            p.error(f"--device {d}: KIND must be phone, desktop or web")
    S.part_size, Handler.verbose = a.part_size, a.verbose
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    httpd.daemon_threads = True
    print(f"port {httpd.server_port}", flush=True)
    for spec in a.device:
        d, _ = add_device(*specs[spec])
        print(f"device {d['id']} {d['kind']} {d['name']!r} refresh_token={d['refresh_token']}", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
