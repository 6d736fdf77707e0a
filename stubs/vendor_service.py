#!/usr/bin/env python3
"""Stand-in for the vendor's web service (https://www.vendor.example/service/myip/...).

POST myip_cs_contents_new.php with content=available_chk or content=goodserver, and POST
kill_loggedin.php, answered from the accounts file. Runs over HTTPS with the certificate that
build/aapt.sh makes; the app reaches it through the JVM's hosts file and trust store.
Usage: vendor_service.py --cert target/stubs/vendor.crt --key target/stubs/vendor.key [--port 443]
"""
import argparse
import json
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

import accounts

data = accounts.load()
lock = threading.Lock()


def available_chk(form):
    account = accounts.find(data, form.get('myip_id'))
    if account is None:
        return {'result': 'NO_EXIST_ID'}
    if account['password'] != form.get('myip_password'):
        return {'result': 'NOT_CORRECT_PASSWORD'}
    if not accounts.usable_ips(account):
        return {'result': 'PREMIUM_NO_IP' if account.get('premium') else 'NO_IP'}
    if account.get('login'):
        return dict(result='ALEADY_LOGGED_IN', **account['login'])
    return {'result': 'OK'}


def goodserver(form):
    account = accounts.check(data, form.get('myip_id'), form.get('myip_password'))
    return {'result': data['vpn_server'] if account else ''}


def kill_loggedin(form):
    account = accounts.check(data, form.get('myip_id'), form.get('myip_password'))
    login = account and account.get('login')
    if not login or login['radacctid'] != form.get('radacctid'):
        return 'FAIL'
    del account['login']
    return 'SUCCESS'


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        with lock:
            if self.path == '/service/myip/myip_cs_contents_new.php' and form.get('content') == 'available_chk':
                answer = json.dumps(available_chk(form))
            elif self.path == '/service/myip/myip_cs_contents_new.php' and form.get('content') == 'goodserver':
                answer = json.dumps(goodserver(form))
            elif self.path == '/service/myip/kill_loggedin.php':
                answer = kill_loggedin(form)
            else:
                self.send_error(404)
                return
        payload = answer.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json' if answer.startswith('{') else 'text/plain')
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--cert', required=True)
    parser.add_argument('--key', required=True)
    parser.add_argument('--port', type=int, default=443)
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
