"""Stand-in data for the vendor's servers: loads stubs/accounts.json (or the file named by
the ACCOUNTS environment variable) and answers the questions that the three stand-ins share."""
import json
import os

PATH = os.environ.get('ACCOUNTS', os.path.join(os.path.dirname(os.path.abspath(__file__)), 'accounts.json'))


def load():
    with open(PATH, encoding='utf-8') as f:
        return json.load(f)


def find(data, user_id):
    return next((a for a in data['accounts'] if a['id'] == user_id), None)


def check(data, user_id, password):
    """The account when the pair is right, else None."""
    account = find(data, user_id)
    return account if account and account['password'] == password else None


def usable_ips(account):
    return [ip for ip in account['ips'] if ip['status'] == 1 and ip['remain_day'] > 0]


def ip2long(ip):
    a, b, c, d = (int(x) for x in ip.split('.'))
    return a << 24 | b << 16 | c << 8 | d


def long2ip(n):
    return '.'.join(str(n >> s & 0xFF) for s in (24, 16, 8, 0))
