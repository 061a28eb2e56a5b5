#!/usr/bin/env python3
"""STAND-IN, not the real product: a small license server for running and testing
the administration program on this machine, and a stand-in for the vendor's
License Activation Center (SOAP at /lac) that always refuses every key.

It answers <url>?json=<Command> (GET or POST) in JSON from the sample files in
stubs/sample, copied once into a working folder: it writes only there.

    python3 stubs/licserver.py --port 6200 --workdir /tmp/licserver
"""
import argparse
import base64
import datetime
import getpass
import json
import os
import platform
import shutil
import socket
import sqlite3
import threading
import time
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

VERSION = "stand-in 1.0"
SAMPLE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "sample")
CONFIG = "lmx-serv.cfg"
# exactly the program's tab.logViewer.msg.noFile
NO_LOG_FILE = "No log file is set in the license server configuration (LOG_FILE)."
LOG_CHUNK = 16384


def day(days_from_now):
    return (datetime.date.today() + datetime.timedelta(days=days_from_now)).isoformat()


def stamp(seconds):
    return datetime.datetime.fromtimestamp(seconds).strftime("%Y-%m-%d %H:%M:%S")


class LicenseServer:
    def __init__(self, port, workdir):
        self.port = port
        self.workdir = workdir
        if not os.path.exists(os.path.join(workdir, CONFIG)):
            shutil.copytree(SAMPLE, workdir, dirs_exist_ok=True)
        with open(self.path("data.json")) as f:
            data = json.load(f)
        self.lock = threading.RLock()
        self.started = time.time()
        now = int(self.started) // 60 * 60
        self.features = data["features"]
        self.users = data["users"]
        for user in self.users:
            user["loginTime"] = stamp(now - 60 * user.pop("loginMinutesAgo"))
            user["checkoutTime"] = stamp(now - 60 * user.pop("checkoutMinutesAgo"))
            borrow = user.pop("borrowDays")
            user["borrowExpiration"] = "-" if borrow is None else day(borrow)
            user["usedLicenses"] = str(user["usedLicenses"])
        self.reservations = [{"feature": r["feature"], "token": r["token"], "licenseCount": r["licenseCount"],
                              "expirationTime": day(r["expireDays"])} for r in data["reservations"]]
        self.usage = {name: [{"timestamp": now - 60 * ago, "used": used, "denials": denials}
                             for ago, used, denials in samples] for name, samples in data["usage"].items()}
        self.keys = [{"activationKey": k["activationKey"], "activationStatus": "Activated",
                      "activationTime": stamp(now - 86400 * k["activatedDaysAgo"]), "action": True}
                     for k in data["activationKeys"]]
        self.requests = []  # (time, client, bytes received, bytes sent)
        self.network = []
        self.write_usage_database()

    def path(self, name):
        return os.path.join(self.workdir, name)

    # --- config file ---------------------------------------------------
    def config_lines(self):
        with open(self.path(CONFIG)) as f:
            return f.read().splitlines()

    def settings(self):
        result = {}
        for line in self.config_lines():
            if line.strip().startswith("#") or "=" not in line:
                continue
            name, value = line.split("=", 1)
            result.setdefault(name.strip(), []).append(value.strip())
        return result

    def setting(self, name):
        values = self.settings().get(name)
        return values[0] if values else None

    def save_settings(self, settings):
        lines = self.config_lines()
        for name, values in settings.items():
            kept, position = [], None
            for line in lines:
                if not line.strip().startswith("#") and line.split("=", 1)[0].strip() == name:
                    position = len(kept) if position is None else position
                else:
                    kept.append(line)
            position = len(kept) if position is None else position
            lines = kept[:position] + ["%s = %s" % (name, v) for v in values] + kept[position:]
        self.write_config("\n".join(lines) + "\n")

    def write_config(self, text):
        with open(self.path(CONFIG), "w") as f:
            f.write(text)

    # --- log -------------------------------------------------------------
    def log(self, message):
        name = self.setting("LOG_FILE")
        if name:
            with open(self.path(name), "a") as f:
                f.write("[%s] %s\n" % (stamp(time.time()), message))

    def get_log(self, start):
        name = self.setting("LOG_FILE")
        if not name:
            return {"log": NO_LOG_FILE, "isEndOfFile": True, "newLogFile": True}
        try:
            with open(self.path(name), "rb") as f:
                content = f.read()
        except OSError:
            content = b""
        if start > len(content):
            start = 0
        chunk = content[start:start + LOG_CHUNK]
        return {"log": chunk.decode("utf-8", "replace"), "isEndOfFile": start + len(chunk) >= len(content),
                "newLogFile": start == 0}

    # --- data --------------------------------------------------------------
    def feature_list(self):
        result = []
        for f in self.features:
            used = sum(int(u["usedLicenses"]) for u in self.users if u["feature"] == f["feature"])
            item = {"feature": f["feature"], "version": f["version"], "vendor": f["vendor"],
                    "keyType": f["keyType"], "shareCode": f["shareCode"], "startDate": day(f["startDays"]),
                    "expireDate": "-" if f["expireDays"] is None else day(f["expireDays"]),
                    "licenseType": f["licenseType"], "total": f["total"], "used": used, "borrowed": f["borrowed"]}
            for i, key in enumerate(f["licenseKeys"]):
                item["licenseKey%d" % i] = key
            result.append(item)
        return result

    def feature_statistics(self, p):
        samples = self.usage.get("%s %s" % (p.get("featureName"), p.get("featureVersion")), [])
        newer = [s for s in samples if s["timestamp"] > int(p.get("timestamp", 0))]
        return newer[:int(p.get("numOfStats", 128))]

    def network_statistics(self, since):
        now = int(time.time())
        if not self.network or self.network[-1]["timestamp"] < now:
            recent = [r for r in self.requests if r[0] > now - 60]
            self.network.append({"timestamp": now, "connections": len(recent),
                                 "users": len({r[1] for r in recent}),
                                 "dataReceived": sum(r[2] for r in recent) / 60.0 / 1024,
                                 "dataSent": sum(r[3] for r in recent) / 60.0 / 1024})
        return [s for s in self.network if s["timestamp"] > since]

    def hostids(self):
        hostname = socket.gethostname()
        result = [{"type": "HOSTNAME", "description": "Host name", "value": hostname}]
        for address in self.ip_addresses():
            result.append({"type": "IPADDR", "description": "IP address", "value": address})
        result.append({"type": "ETHERNET", "description": "Ethernet address", "value": "%012x" % uuid.getnode()})
        result.append({"type": "USERNAME", "description": "User name", "value": getpass.getuser()})
        return result

    def ip_addresses(self):
        try:
            return sorted(set(socket.gethostbyname_ex(socket.gethostname())[2]))
        except OSError:
            return ["127.0.0.1"]

    def status(self):
        try:
            with open("/proc/cpuinfo") as f:
                machine = "Virtual" if " hypervisor" in f.read() else "Physical"
        except OSError:
            machine = "Physical"
        return {"ipAddresses": self.ip_addresses(), "hostname": socket.gethostname(), "port": self.port,
                "uptime": int(time.time() - self.started), "isHalEnabled": bool(self.setting("HAL_SERVER1")),
                "users": len(self.users), "licenses": len(self.features), "version": VERSION,
                "platform": "%s %s" % (platform.system(), platform.machine()), "machineType": machine,
                "isExtLogEnabled": (self.setting("LOG_FORMAT") or "").upper() == "EXTENDED",
                "username": getpass.getuser()}

    def write_usage_database(self):
        name = self.setting("USAGE_DATABASE")
        if not name or os.path.exists(self.path(name)):
            return
        with sqlite3.connect(self.path(name)) as db:
            db.execute("CREATE TABLE usage (feature TEXT, user TEXT, host TEXT, licenses INTEGER, checkout TEXT)")
            db.executemany("INSERT INTO usage VALUES (?, ?, ?, ?, ?)",
                           [(u["feature"], u["name"], u["host"], int(u["usedLicenses"]), u["checkoutTime"])
                            for u in self.users])

    def encoded_file(self, name):
        try:
            with open(self.path(name), "rb") as f:
                content = f.read()
        except (OSError, TypeError):
            content = b""
        return {"size": len(content), "content": base64.b64encode(content).decode()}

    def license_files(self):
        folder = self.path("licenses")
        return [{"filename": n, "action": True} for n in sorted(os.listdir(folder))] if os.path.isdir(folder) else []

    def remove_license_file(self, name):
        paths = self.settings().get("LICENSE_PATH", [])
        if name in paths:
            self.save_settings({"LICENSE_PATH": [p for p in paths if p != name]})
        elif os.path.isfile(self.path(os.path.join("licenses", os.path.basename(name)))):
            os.remove(self.path(os.path.join("licenses", os.path.basename(name))))
        else:
            return False
        self.log("License file %s removed" % name)
        return True

    def save_license_file(self, name, content):
        os.makedirs(self.path("licenses"), exist_ok=True)
        with open(self.path(os.path.join("licenses", os.path.basename(name))), "w") as f:
            f.write(content)
        self.log("License file %s saved" % name)
        return True

    def set_activation_key(self, key, activation_time):
        existing = [k for k in self.keys if k["activationKey"] == key]
        if activation_time == "-1":
            self.keys = [k for k in self.keys if k["activationKey"] != key]
            return bool(existing)
        if not existing:
            existing = [{"activationKey": key, "action": True}]
            self.keys.append(existing[0])
        if activation_time == "0":
            existing[0].update(activationStatus="Not activated", activationTime="")
        else:
            existing[0].update(activationStatus="Activated", activationTime=stamp(int(activation_time)))
        return True

    def remove_user(self, uid):
        for user in self.users:
            if str(user["uid"]) == uid:
                self.users.remove(user)
                self.log("User %s@%s removed" % (user["name"], user["host"]))
                return "User removed"
        return "User not found"

    def login(self, password):
        expected = self.setting("REMOTE_ACCESS_PASSWORD")
        if expected is not None and password == expected:
            self.log("Remote access login")
            return True
        self.log("WARNING: Remote access login failed: wrong password")
        return False

    def restart(self):
        self.started = time.time()
        self.log("License server restarted")
        return True

    def command(self, name, p):
        """Answers one JSON command; None for an unknown one."""
        settings_of = lambda names: {n: v for n, v in self.settings().items() if n in names}
        commands = {
            "GetStatus": lambda: self.status(),
            "Login": lambda: self.login(p.get("password", "")),
            "RestartServer": lambda: self.restart(),
            "ShutdownServer": lambda: self.log("License server shut down") or True,
            "GetFeatures": lambda: self.feature_list(),
            "GetUsers": lambda: self.users,
            "RemoveUser": lambda: self.remove_user(p.get("uid", "")),
            "GetReservations": lambda: self.reservations,
            "GetHostids": lambda: self.hostids(),
            "GetFeatureStatistics": lambda: self.feature_statistics(p),
            "GetNetworkStatistics": lambda: self.network_statistics(int(p.get("timestamp", 0))),
            "ReadSettings": lambda: settings_of(json.loads(p.get("message", "[]"))),
            "SaveSettings": lambda: self.save_settings(json.loads(p["message"])) or True,
            "GetConfigFile": lambda: self.encoded_file(CONFIG),
            "SetConfigFile": lambda: self.write_config(json.loads(p["message"])) or True,
            "GetLicenseFilesList": lambda: self.license_files(),
            "SaveLicenseFile": lambda: self.save_license_file(p["licenseFilename"], json.loads(p["licenseContent"])),
            "RemoveLicenseFile": lambda: self.remove_license_file(p.get("licenseFilename", "")),
            "GetPPUDatabase": lambda: self.encoded_file(self.setting("USAGE_DATABASE")),
            "GetLog": lambda: self.get_log(int(p.get("from", 0))),
            "GetActivationKeys": lambda: self.keys,
            "SetActivationKey": lambda: self.set_activation_key(p.get("activationKey", ""), p.get("activationTime", "")),
        }
        if name not in commands:
            self.log("ERROR: Unknown command %s" % name)
            return None
        with self.lock:
            return commands[name]()


def lac_refusal(body):
    """The activation service's answer to a SOAP request: always a refusal."""
    try:
        operation = next(iter(ET.fromstring(body).find("{http://schemas.xmlsoap.org/soap/envelope/}Body")))
        key = next((e.text for e in operation.iter() if e.tag.split("}")[-1] == "activationKey"), "")
        name = operation.tag.split("}")[-1]
    except (ET.ParseError, StopIteration, TypeError):
        name, key = "createLicenseRequest", ""
    message = "The activation service refused the activation key %s" % (key or "")
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            "<soapenv:Body><ns1:%sResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
            " xmlns:ns1=\"urn:LacEnduser\"><return xsi:type=\"ns1:SoapResponseLicense\">"
            "<result_code xsi:type=\"xsd:int\">4</result_code>"
            "<result_string xsi:type=\"xsd:string\">%s</result_string>"
            "</return></ns1:%sResponse></soapenv:Body></soapenv:Envelope>") % (name, message, name)


class Handler(BaseHTTPRequestHandler):
    server_version = "LicenseServerStandIn"

    def do_GET(self):
        self.answer(b"")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def answer(self, body):
        server = self.server.license_server
        url = urlsplit(self.path)
        if url.path == "/lac":
            self.reply(200, lac_refusal(body).encode(), "text/xml; charset=utf-8")
            return
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        for pair in body.decode("utf-8").split("&") if body else []:
            name, _, value = pair.partition("=")
            params[name] = value
        name = params.get("json", "")
        try:
            result = server.command(name, params)
        except (KeyError, ValueError, OSError) as e:
            server.log("ERROR: %s failed: %s" % (name, e))
            result = None
        out = json.dumps(result).encode()
        self.reply(200 if result is not None else 400, out, "application/json")
        with server.lock:
            server.requests.append((time.time(), self.client_address[0], len(self.path) + len(body), len(out)))
        if name == "ShutdownServer" and result:
            os._exit(0)

    def reply(self, code, out, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)
        self.wfile.flush()

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Stand-in license server")
    parser.add_argument("--port", type=int, default=6200)
    parser.add_argument("--workdir", default=os.path.join("/tmp", "licserver-standin"))
    args = parser.parse_args()
    os.makedirs(args.workdir, exist_ok=True)
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.license_server = LicenseServer(args.port, os.path.abspath(args.workdir))
    httpd.license_server.log("License server started on port %d" % args.port)
    print("stand-in license server on http://127.0.0.1:%d/ (activation service at /lac)" % args.port, flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
