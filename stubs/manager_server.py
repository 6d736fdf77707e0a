#!/usr/bin/env python3
"""Stand-in for the session-manager server on the VPN server (ManagerClient's protocol, port 10010).

Frames: a little-endian length that counts itself, the code, the record count, then the body.
Login, the IP list, the IP requests and pings are answered from the accounts file; an IP that a
session takes is held for it until the connection closes.
Usage: manager_server.py [--port 10010]
"""
import argparse
import socketserver
import struct
import threading

import accounts

SEND_LOGIN, SEND_GET_USE_INFO, SEND_USE_IP, SEND_PING = 1, 2, 3, 100
RECV_LOGIN_OK, RECV_LOGIN_FAIL, RECV_IP_LIST_INIT = 7, 8, 10
RECV_IP_APPLY_SUCCESS, RECV_IP_APPLY_FAIL, RECV_IP_ANOTHER_USE = 12, 13, 14
CHARSET = 'cp949'  # MS949

data = accounts.load()
lock = threading.Lock()


def text(raw):
    return raw.split(b'\0', 1)[0].decode(CHARSET)


def frame(code, count=0, body=b''):
    return struct.pack('<iii', 12 + len(body), code, count) + body


class Session(socketserver.BaseRequestHandler):
    def read(self, n):
        chunks = b''
        while len(chunks) < n:
            chunk = self.request.recv(n - len(chunks))
            if not chunk:
                raise EOFError
            chunks += chunk
        return chunks

    def handle(self):
        self.account, self.computer, self.held = None, '', []
        try:
            while True:
                length, = struct.unpack('<i', self.read(4))
                code, count = struct.unpack('<ii', self.read(8))
                body = self.read(length - 12)
                with lock:
                    self.request.sendall(self.answer(code, body))
        except (EOFError, ConnectionError):
            pass
        finally:
            with lock:
                for ip in self.held:
                    ip['computer'] = ''

    def answer(self, code, body):
        if code == SEND_LOGIN:
            self.account = accounts.find(data, text(body[0:256]))
            self.computer = text(body[260:516])
            return frame(RECV_LOGIN_OK if self.account else RECV_LOGIN_FAIL)
        if self.account is None:
            return b''
        if code == SEND_GET_USE_INFO:
            records = b''.join(struct.pack('<Iiii', accounts.ip2long(ip['ip']), ip['idnum'], ip['status'], ip['remain_day'])
                               + ip['computer'].encode(CHARSET).ljust(256, b'\0') for ip in self.account['ips'])
            return frame(RECV_IP_LIST_INIT, len(self.account['ips']), records)
        if code == SEND_USE_IP:
            number, = struct.unpack('<I', body[0:4])
            ip = next((i for i in accounts.usable_ips(self.account) if accounts.ip2long(i['ip']) == number), None)
            if ip is None:
                return frame(RECV_IP_APPLY_FAIL)
            if ip['computer'] not in ('', self.computer):
                name = ip['computer'].encode(CHARSET)
                return frame(RECV_IP_ANOTHER_USE, 1, struct.pack('<Ii', number, len(name)) + name)
            ip['computer'] = self.computer
            self.held.append(ip)
            return frame(RECV_IP_APPLY_SUCCESS, 1, struct.pack('<I', number))
        return b''  # SEND_PING and the rest are taken without an answer


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=10010)
    args = parser.parse_args()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    socketserver.ThreadingTCPServer(('127.0.0.1', args.port), Session).serve_forever()


if __name__ == '__main__':
    main()
