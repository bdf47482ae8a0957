#!/usr/bin/env python3
# Stand-in for the app's backend (R.string.appurl): answers every action the app posts from seed.json
# and state kept in memory, writes the SMS codes it "sends" to its log, and serves static/ under /static/.
# Usage: python3 stubs/server/server.py [PORT] [--log FILE]   (defaults: 8765, /tmp/mijian-server.log)
import argparse
import datetime
import json
import os
import random
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STATIC = os.path.join(HERE, "static")
START = int(time.time())
LOCK = threading.Lock()

SEED = {}
ITEMS = {}        # index_id -> item (index_type "1" buy goods, "2" store, "3" event, "4" taobao share goods)
ORDERED = []      # items, newest first
MESSAGES = []     # broadcast messages
USERS = {}        # userid -> user
BY_MOBILE = {}    # mobile -> user
BY_OPENID = {}    # usertype:openid -> user
CODES = {}        # (mobile, purpose) -> SMS code
FAVS = {}         # userid -> {index_id: time favourited}
READ = {}         # userid -> ids of messages read
OWN_MSGS = {}     # userid -> messages for that user only
SHARES = {}       # userid -> {goods_id: share record}
EXCHANGES = {}    # userid -> withdrawals, newest first
COUNTER = {"user": 10001, "exchange": 9101, "message": 7001}
LOG = None
BASE = ""

ITEM_KEYS = ("index_type index_id index_title index_description index_image details_url store_name store_id "
             "store_image store_banner_image gc_id created status goods_price goods_marketprice rebate_money "
             "rebate_ratio share_title share_desc share_url share_image").split()
REBATE_KEYS = ("id rebate_type type title avatar store_name status payment_money result_money accounts_money "
               "actual_money rebate_ratio click_num share_num close_time created rebate_time").split()
PROFILE_KEYS = "userid usertype openid nickname avatar gender credit alipay mobile email created ip sn".split()
BANNER_KEYS = ("image index_type title url share_url id share_desc share_title share_image index_id details_url "
               "index_description index_title if_fav store_name rebate_ratio").split()
SEARCH_KINDS = {"1": ("1", "4"), "2": ("2",), "3": ("3",), "4": ("4",), "5": ("3",), "6": ("1", "2")}
FAV_KINDS = {"1": ("1", "4"), "2": ("2",), "3": ("3",)}
IMAGE = {"1": "goods", "2": "store", "3": "event", "4": "goods"}
REBATE_ROW_TYPE = {"6": "0", "5": "1", "4": "2"}
STATUS_TEXT = {"1": "已结算", "0": "已付款", "-1": "已失效"}
SMS_PURPOSES = ("register", "findpwd", "bind", "bind_alipay")


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.reply = {"error_code": code, "error_msg": msg}


def ok(**kw):
    return dict(error_code="0000", **kw)


def refuse(msg):
    return {"error_code": "0000", "status": "0", "msg": msg}


def now():
    return int(time.time())


def ago(rec):
    return START - int(rec.get("age_days", 0)) * 86400 - int(rec.get("age_hours", 0)) * 3600


def cents(s):
    return int(round(float(s or 0) * 100))


def yuan(c):
    return "%.2f" % (c / 100.0)


def to_int(v, default):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


def arg(req, key):
    return str(req.get(key, "")).strip()


def page(rows, req):
    """Rows (newest first) no newer than the timestamp, cut to the requested page; and page_total."""
    size = max(1, to_int(req.get("page_size"), 10))
    number = max(1, to_int(req.get("page"), 1))
    stamp = arg(req, "timestamp")
    if stamp.isdigit():
        rows = [r for r in rows if int(r["created"]) <= int(stamp)]
    return rows[(number - 1) * size:number * size], str((len(rows) + size - 1) // size)


def user_of(req, required=True):
    u = USERS.get(arg(req, "userid"))
    if u is None and required:
        raise Fail("1001", "请先登录!")
    return u


def is_mobile(m):
    return len(m) == 11 and m.isdigit() and m.startswith("1")


def log(line):
    LOG.write(line + "\n")
    LOG.flush()


# ---- seed and model helpers

def load(port):
    global SEED, BASE
    BASE = "http://127.0.0.1:%d" % port
    with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
        SEED = json.loads(f.read().replace("{base}", BASE))
    for kind, key in (("2", "stores"), ("1", "buy_goods"), ("4", "share_goods"), ("3", "events")):
        for raw in SEED[key]:
            it = {k: "" for k in ITEM_KEYS}
            it.update({k: str(v) for k, v in raw.items() if not k.startswith("age_")})
            image = "%s/static/%s.png" % (BASE, IMAGE[kind])
            it.update(index_type=kind, status="1", created=str(ago(raw)), index_image=image,
                      details_url="%s/static/item.html?id=%s" % (BASE, it["index_id"]))
            if kind == "2":
                it.update(store_name=it["index_title"], store_id=it["index_id"], store_image=image,
                          store_banner_image=raw.get("store_banner_image", "%s/static/banner.png" % BASE))
            elif kind == "1":
                it["store_name"] = ITEMS[it["store_id"]]["store_name"]
            it.update(share_title=it["index_title"], share_desc=it["index_description"],
                      share_url=it["details_url"], share_image=image, rebate_money=it["rebate_money"] or "0.00")
            ITEMS[it["index_id"]] = it
    ORDERED.extend(sorted(ITEMS.values(), key=lambda i: -int(i["created"])))
    for raw in SEED["messages"]:
        MESSAGES.append(message(raw["id"], raw["msg_title"], raw["msg_content"], ago(raw), raw["if_top"]))
    for raw in SEED["users"]:
        u = new_user(usertype="mobile", ip="127.0.0.1", **raw)
        u["created"] = str(START - 365 * 86400)  # the seeded accounts predate the seeded messages
        EXCHANGES[u["userid"]] = [{"id": e["id"], "alipay": u["alipay"], "money": e["money"], "status": e["status"],
                                   "created": str(ago(e))} for e in SEED["exchanges"].get(u["mobile"], [])]
    for rows in SEED["rebates"].values():
        for r in rows:
            created = ago(r)
            later = str(created + (START - created) // 2)
            avatar = "%s/static/%s.png" % (BASE, "event" if r["rebate_type"] == "5" else "goods")
            full = {k: "0" for k in REBATE_KEYS}
            full.update(avatar=avatar, type=REBATE_ROW_TYPE[r["rebate_type"]], created=str(created),
                        close_time=later, rebate_time=later if r["status"] == "1" else "0")
            full.update({k: str(v) for k, v in r.items() if k != "age_days"})
            r.clear()
            r.update(full)


def message(mid, title, content, created, top="0"):
    return {"id": str(mid), "url": "%s/static/help.html?msg=%s" % (BASE, mid), "msg_title": title,
            "msg_content": content, "created": str(created), "if_top": top}


def new_user(mobile="", password="", nickname="", gender="0", alipay="", email="", avatar="",
             usertype="mobile", openid="", ip=""):
    uid = str(COUNTER["user"])
    COUNTER["user"] += 1
    u = {"userid": uid, "usertype": usertype, "openid": openid, "mobile": mobile, "password": password,
         "nickname": nickname or ("蜜饯用户" + (mobile[-4:] if mobile else uid)), "gender": gender,
         "avatar": avatar or BASE + "/static/avatar.png", "credit": "0", "alipay": alipay, "email": email,
         "created": str(now()), "ip": ip, "sn": "%08X" % random.getrandbits(32), "display_psn": "mj" + uid}
    USERS[uid] = u
    if mobile:
        BY_MOBILE[mobile] = u
    if openid:
        BY_OPENID[usertype + ":" + openid] = u
    return u


def item_view(it, u, **extra):
    return dict(it, if_fav="1" if u and it["index_id"] in FAVS.get(u["userid"], {}) else "0", **extra)


def rebates_of(u):
    rows = list(SEED["rebates"].get(u["mobile"], [])) if u["mobile"] else []
    for gid, s in SHARES.get(u["userid"], {}).items():
        g = ITEMS[gid]
        row = {k: "0" for k in REBATE_KEYS}
        row.update(id="S" + gid, rebate_type="4", type="2", title=g["index_title"], avatar=g["index_image"],
                   store_name=g["store_name"], status="0", actual_money=g["rebate_money"],
                   share_num=str(s["share_num"]), created=str(s["created"]), close_time=str(s["last"]))
        rows.append(row)
    return sorted(rows, key=lambda r: -int(r["created"]))


def purse(u):
    """(available, frozen, cumulative) in cents."""
    rows = rebates_of(u)
    settled = sum(cents(r["actual_money"]) for r in rows if r["status"] == "1")
    frozen = sum(cents(r["actual_money"]) for r in rows if r["status"] == "0")
    out = sum(cents(e["money"]) for e in EXCHANGES.get(u["userid"], []) if e["status"] != "失败")
    return settled - out, frozen, settled + frozen


def profile(u, msg):
    reply = ok(status="1", msg=msg, balance=yuan(purse(u)[0]), display_psn=u["display_psn"])
    reply.update({k: u[k] for k in PROFILE_KEYS})
    return reply


def check_code(mobile, purpose, code):
    if code and CODES.get((mobile, purpose)) == code:
        del CODES[(mobile, purpose)]
        return True
    return False


def password_error(pwd):
    return None if 6 <= len(pwd) <= 24 else "密码长度应为6到24位!"


def messages_for(u):
    """A broadcast reaches the accounts that existed when it was sent; plus the user's own messages."""
    if not u:
        return MESSAGES
    return [m for m in MESSAGES if int(m["created"]) >= int(u["created"])] + OWN_MSGS.get(u["userid"], [])


# ---- actions

def app_banner(req):
    u = user_of(req, False)
    banners = []
    for b in SEED["banners"]:
        d = {k: "" for k in BANNER_KEYS}
        if "ref" in b:
            d.update({k: v for k, v in item_view(ITEMS[b["ref"]], u).items() if k in BANNER_KEYS})
        d.update({k: v for k, v in b.items() if k != "ref"}, image=BASE + "/static/banner.png")
        d["if_fav"] = d["if_fav"] or "0"
        banners.append(d)
    return ok(banners=banners)


def app_index_sec(req):
    u = user_of(req, False)
    pick = lambda kind, n: [item_view(i, u) for i in ORDERED if i["index_type"] == kind][:n]
    return ok(share=pick("4", 4), buy=pick("1", 4), click=pick("3", 3))


def app_index(req):
    u = user_of(req, False)
    rows, total = page(ORDERED, req)
    return ok(page_total=total, index=[item_view(i, u) for i in rows])


def app_version(req):
    """The current version; the update is forced for a client older than min_version."""
    v = dict(SEED["app_version"])
    parts = lambda version: [int(part) for part in version.strip().split(".")]
    oldest = parts(v.pop("min_version"))
    try:
        v["force"] = "1" if parts(arg(req, "app_version")) < oldest else "0"
    except ValueError:
        v["force"] = "0"
    return ok(**v)


def goods_class(req):
    return ok(goods_class=SEED["goods_class"])


def key_word(req):
    return ok(key_word=SEED["key_word"])


def share_info(req):
    return ok(**SEED["share_info"])


def invite_info(req):
    info = dict(SEED["invite_info"])
    u = user_of(req, False)
    if u:
        info["link"] += "&sn=" + u["sn"]
    return ok(**info)


def category_list(req):
    u = user_of(req, False)
    kind, keyword = arg(req, "type"), arg(req, "keyword")
    if kind not in SEARCH_KINDS:
        raise Fail("1002", "未知的列表类型!")
    rows = [i for i in ORDERED if i["index_type"] in SEARCH_KINDS[kind]]
    if keyword and kind in ("4", "6"):
        rows = [i for i in rows if i["gc_id"] == keyword]
    elif keyword and kind in ("1", "2", "3"):
        low = keyword.lower()
        rows = [i for i in rows if any(low in i[k].lower() for k in ("index_title", "index_description", "store_name"))]
    rows, total = page(rows, req)
    return ok(page_total=total, index=[item_view(i, u) for i in rows])


def store_info(req):
    u = user_of(req, False)
    store = ITEMS.get(arg(req, "store_id"))
    if not store or store["index_type"] != "2":
        raise Fail("2001", "店铺不存在!")
    rows = [i for i in ORDERED if i["index_type"] == "1" and i["store_id"] == store["index_id"]]
    rows, total = page(rows, req)
    return ok(page_total=total, store_banner_image=store["store_banner_image"], store_image=store["store_image"],
              store_name=store["store_name"], goods=[item_view(i, u) for i in rows])


def set_fav(req):
    u = user_of(req)
    it = ITEMS.get(arg(req, "index_id"))
    if not it or it["index_type"] != arg(req, "index_type"):
        raise Fail("2001", "收藏的内容不存在!")
    favs = FAVS.setdefault(u["userid"], {})
    if arg(req, "type") == "1":
        favs[it["index_id"]] = now()
        return ok(status="1", msg="收藏成功")
    if arg(req, "type") == "0":
        favs.pop(it["index_id"], None)
        return ok(status="1", msg="取消收藏成功")
    raise Fail("1002", "type只能是0或1!")


def fav_category_list(req):
    u = user_of(req)
    kinds = FAV_KINDS.get(arg(req, "type"))
    if not kinds:
        raise Fail("1002", "未知的收藏类型!")
    favs = sorted(FAVS.get(u["userid"], {}).items(), key=lambda f: -f[1])
    rows = [item_view(ITEMS[i], u, created=str(t)) for i, t in favs if ITEMS[i]["index_type"] in kinds]
    rows, total = page(rows, req)
    return ok(page_total=total, index=rows)


def get_smscode(req):
    mobile, purpose = arg(req, "mobile"), arg(req, "type")
    if purpose not in SMS_PURPOSES:
        raise Fail("1002", "未知的验证码类型!")
    if not is_mobile(mobile):
        return refuse("手机号格式错误!")
    known = mobile in BY_MOBILE
    if purpose == "register" and known:
        return refuse("该手机号已注册!")
    if purpose == "findpwd" and not known:
        return refuse("该手机号尚未注册!")
    if purpose == "bind" and known:
        return refuse("该手机号已绑定其他账号!")
    if purpose == "bind_alipay" and user_of(req)["mobile"] != mobile:
        return refuse("请输入您账号绑定的手机号!")
    code = "%06d" % random.randrange(1000000)
    CODES[(mobile, purpose)] = code
    log("SMS mobile=%s type=%s code=%s" % (mobile, purpose, code))
    return ok(status="1", msg="发送成功!")


def local_user_register(req):
    mobile, pwd = arg(req, "mobile"), arg(req, "password")
    if not is_mobile(mobile):
        return refuse("手机号格式错误!")
    if mobile in BY_MOBILE:
        return refuse("该手机号已注册!")
    if password_error(pwd):
        return refuse(password_error(pwd))
    if not check_code(mobile, "register", arg(req, "smscode")):
        return refuse("验证码错误!")
    u = new_user(mobile=mobile, password=pwd, nickname=arg(req, "nickname"), ip=req["_ip"])
    return profile(u, "注册成功!")


def local_user_login(req):
    u = BY_MOBILE.get(arg(req, "mobile"))
    if not u or not u["password"] or u["password"] != arg(req, "password"):
        return refuse("手机号或密码错误!")
    u["ip"] = req["_ip"]
    return profile(u, "登录成功!")


def user_login(req):
    usertype, openid = arg(req, "usertype"), arg(req, "openid")
    if not usertype or not openid:
        raise Fail("1002", "缺少usertype或openid!")
    u = BY_OPENID.get(usertype + ":" + openid)
    if u is None:
        u = new_user(usertype=usertype, openid=openid, nickname=arg(req, "nickname"), avatar=arg(req, "avatar"))
    u["ip"] = req["_ip"]
    return profile(u, "登录成功!")


def user_findpwd(req):
    mobile, pwd = arg(req, "mobile"), arg(req, "password")
    u = BY_MOBILE.get(mobile)
    if not u:
        return refuse("该手机号尚未注册!")
    if password_error(pwd):
        return refuse(password_error(pwd))
    if not check_code(mobile, "findpwd", arg(req, "smscode")):
        return refuse("验证码错误!")
    u["password"] = pwd
    return profile(u, "重置密码成功!")


def user_mobile_bind(req):
    u, mobile = user_of(req), arg(req, "mobile")
    if not is_mobile(mobile):
        return refuse("手机号格式错误!")
    if BY_MOBILE.get(mobile, u) is not u:
        return refuse("该手机号已绑定其他账号!")
    code = arg(req, "smscode")
    if not check_code(mobile, "bind", code):
        return refuse("验证码错误!")
    BY_MOBILE.pop(u["mobile"], None)
    u["mobile"] = mobile
    BY_MOBILE[mobile] = u
    if not u["password"]:
        u["password"] = code  # the initial password is the code; the app asks the user to change it
    return profile(u, "绑定成功!")


def user_info(req):
    u, kind = user_of(req), arg(req, "type")
    if kind == "updatepwd":
        if arg(req, "ori_password") != u["password"]:
            return refuse("原密码错误!")
        pwd = arg(req, "new_password")
        if password_error(pwd):
            return refuse(password_error(pwd))
        u["password"] = pwd
    elif kind == "update":
        if "alipay" in req:
            if not check_code(u["mobile"], "bind_alipay", arg(req, "smscode")):
                return refuse("验证码错误!")
            u["alipay"] = arg(req, "alipay")
        if "nickname" in req and not arg(req, "nickname"):
            return refuse("昵称不能为空!")
        for key in ("nickname", "avatar", "email"):
            if key in req:
                u[key] = arg(req, key)
        if arg(req, "gender") in ("0", "1", "2"):
            u["gender"] = arg(req, "gender")
    return profile(u, "修改成功!" if kind else "")


def user_message_list(req):
    u = user_of(req, False)
    read = READ.get(u["userid"], set()) if u else set()
    msgs = messages_for(u)
    rows = sorted(msgs, key=lambda m: (m["if_top"] != "1", -int(m["created"])))
    rows, total = page(rows, req)
    return ok(page_total=total, max_time=str(max([int(m["created"]) for m in msgs] or [now()])),
              messages=[dict(m, is_new="0" if m["id"] in read else "1") for m in rows])


def message_view(req):
    u = user_of(req)
    mid = arg(req, "message_id")
    if not any(m["id"] == mid for m in messages_for(u)):
        raise Fail("2001", "消息不存在!")
    READ.setdefault(u["userid"], set()).add(mid)
    return ok(status="1")


def user_message_flag(req):
    u = user_of(req)
    read, stamp = READ.get(u["userid"], set()), arg(req, "timestamp")
    fresh = [m for m in messages_for(u) if m["id"] not in read and (not stamp.isdigit() or int(m["created"]) > int(stamp))]
    return ok(flag=str(len(fresh)))


def rebate_list(req):
    u, kind = user_of(req), arg(req, "rebate_type")
    rows = [r for r in rebates_of(u) if not kind or r["rebate_type"] == kind]
    if not kind:  # the plain list (FanxianListActivity) shows the status as text
        rows = [dict(r, status=STATUS_TEXT[r["status"]]) for r in rows]
    rows, total = page(rows, req)
    return ok(page_total=total, rebate=rows)


def rebate_purse(req):
    available, frozen, cumulative = purse(user_of(req))
    return ok(available_balance=yuan(available), frozen_balance=yuan(frozen), cumulative_return=yuan(cumulative),
              frozen_url=SEED["frozen_url"])


def rebate_purse_lw(req):
    today = datetime.date.today()
    monday = today - datetime.timedelta(days=today.weekday())
    high = time.mktime(monday.timetuple())
    low = high - 7 * 86400
    earned = sum(cents(r["actual_money"]) for r in rebates_of(user_of(req))
                 if r["status"] != "-1" and low <= int(r["created"]) < high)
    return ok(cumulative_return=yuan(earned), if_view="1" if earned > 0 else "0")


def taobao_goods_rebate_add(req):
    u, gid = user_of(req), arg(req, "goods_id")
    if ITEMS.get(gid, {}).get("index_type") != "4":
        raise Fail("2001", "分享的商品不存在!")
    s = SHARES.setdefault(u["userid"], {}).setdefault(gid, {"created": now(), "share_num": 0, "channels": []})
    s["share_num"] += 1
    s["last"] = now()
    s["channels"].append(arg(req, "channel_type"))
    return ok(status="1", share_num=str(s["share_num"]))


def user_exchange(req):
    u = user_of(req)
    try:
        amount = cents(arg(req, "money"))
    except ValueError:
        return refuse("请输入正确的金额!")
    if amount <= 0:
        return refuse("请输入大于0元的金额!")
    if not u["alipay"]:
        return refuse("请先绑定支付宝账号!")
    if amount > purse(u)[0]:
        return ok(status="2", msg="余额不足!")
    eid, t = str(COUNTER["exchange"]), now()
    COUNTER["exchange"] += 1
    EXCHANGES.setdefault(u["userid"], []).insert(0, {"id": eid, "alipay": u["alipay"], "money": yuan(amount),
                                                     "status": "已申请", "created": str(t)})
    mid = COUNTER["message"]
    COUNTER["message"] += 1
    OWN_MSGS.setdefault(u["userid"], []).append(
        message(mid, "提现申请已提交", "您申请提现%s元到支付宝%s，我们会尽快处理。" % (yuan(amount), u["alipay"]), t))
    return ok(status="1", msg="您已申请成功!")


def user_exchange_list(req):
    rows = sorted(EXCHANGES.get(user_of(req)["userid"], []), key=lambda e: -int(e["created"]))
    rows, total = page(rows, req)
    return ok(page_total=total, exchanges=rows)


ACTIONS = {f.__name__: f for f in (
    app_banner, app_index, app_index_sec, app_version, category_list, fav_category_list, get_smscode,
    goods_class, invite_info, key_word, local_user_login, local_user_register, message_view, rebate_list,
    rebate_purse, rebate_purse_lw, set_fav, share_info, store_info, taobao_goods_rebate_add, user_exchange,
    user_exchange_list, user_findpwd, user_info, user_login, user_message_flag, user_message_list,
    user_mobile_bind)}
ACTIONS["get_smscode_new"] = get_smscode


def dispatch(req, ip):
    handler = ACTIONS.get(str(req.get("action", "")))
    if handler is None:
        return {"error_code": "9999", "error_msg": "未知的action: %s" % req.get("action", "")}
    req["_ip"] = ip
    with LOCK:
        try:
            return handler(req)
        except Fail as f:
            return f.reply
        except Exception:
            traceback.print_exc()
            return {"error_code": "9000", "error_msg": "服务器错误!"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            req = json.loads(body.decode("utf-8"))
            reply = dispatch(req, self.client_address[0]) if isinstance(req, dict) else None
        except ValueError:
            reply = None
        if reply is None:
            reply = {"error_code": "9998", "error_msg": "请求不是JSON对象!"}
        self.send(200, json.dumps(reply, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        path = urlsplit(self.path).path
        name = os.path.basename(path)
        file = os.path.join(STATIC, name)
        if not path.startswith("/static/") or not name or not os.path.isfile(file):
            return self.send(404, b"not found", "text/plain")
        types = {".png": "image/png", ".html": "text/html; charset=utf-8",
                 ".apk": "application/vnd.android.package-archive"}
        with open(file, "rb") as f:
            self.send(200, f.read(), types.get(os.path.splitext(name)[1], "application/octet-stream"))


def main():
    global LOG
    parser = argparse.ArgumentParser(description="Stand-in for the mijian app's backend")
    parser.add_argument("port", nargs="?", type=int, default=8765)
    parser.add_argument("--log", default="/tmp/mijian-server.log")
    opts = parser.parse_args()
    LOG = open(opts.log, "a", encoding="utf-8")
    load(opts.port)
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    print("mijian backend stand-in on %s/api (log %s)" % (BASE, opts.log), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
