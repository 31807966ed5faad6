#!/usr/bin/python3
"""WelbeRia managed node installer. The admin app uploads it (with package.tar for prepare) into a private folder
on the VPS and runs it as root, the node's parameters as one JSON object on stdin:
  /usr/bin/python3 -I install-managed-node.py prepare --archive package.tar
  /usr/bin/python3 -I install-managed-node.py activate
stdin: {"format": "welberia-managed-node-v1", "release", "operation_id", "node_id", "agent_origin", "agent_token",
        "signing_key", "header_protection_key", "endpoint", "vpn_port", "egress", "subnet"[, "server_public_key"]}
prepare installs the dependencies, checks the archive against the release (the SHA-256 of its RELEASE member, which
lists the SHA-256 of every other member), unpacks it into /opt/welberia-node, makes the node's X25519 key (kept on a
rerun for the same node), writes /etc/welberia-node/node.json and the service unit; it starts nothing.
activate enables and starts the welberia-node service of the prepared node.
Both print one JSON line, {"format": "welberia-managed-node-v1", "node_id", "server_public_key"}, exit status 0.
Failures: 32 the host is not root on Ubuntu 24.04 x86_64; 34 a dependency could not be installed
({"format": "welberia-managed-node-dependencies-v1", "error"}); 1 anything else."""
import hashlib, ipaddress, json, os, re, shutil, subprocess, sys, tarfile

FORMAT = 'welberia-managed-node-v1'
OPT = '/opt/welberia-node'
ETC = '/etc/welberia-node'
STATE = ETC + '/node.json'
UNIT = '/etc/systemd/system/welberia-node.service'
PACKAGES = ('nftables', 'python3-cryptography')
HEX64 = r'[0-9a-f]{64}'
UUID = r'[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}'
KEYS = {'format', 'release', 'operation_id', 'node_id', 'agent_origin', 'agent_token', 'signing_key',
        'header_protection_key', 'endpoint', 'vpn_port', 'egress', 'subnet'}


class Failure(Exception):
    pass


def reply(code, value):
    sys.stdout.write(json.dumps(value, separators=(',', ':')) + '\n')
    sys.stdout.flush()
    sys.exit(code)


def dependency_failed(error):
    reply(34, {'format': 'welberia-managed-node-dependencies-v1', 'error': error})


def supported():
    release = {}
    try:
        with open('/etc/os-release') as f:
            for line in f:
                key, _, value = line.strip().partition('=')
                release[key] = value.strip('"')
    except OSError:
        pass
    return os.geteuid() == 0 and os.uname().machine == 'x86_64' and release.get('ID') == 'ubuntu' and \
        release.get('VERSION_ID') == '24.04'


def request():
    value = json.loads(sys.stdin.buffer.read(65536))
    if not isinstance(value, dict) or not KEYS <= set(value) <= KEYS | {'server_public_key'} or value['format'] != FORMAT:
        raise Failure('invalid_request')
    text = lambda key, pattern: isinstance(value[key], str) and re.fullmatch(pattern, value[key])
    port = value['vpn_port']
    ip, _, endpoint_port = value['endpoint'].rpartition(':') if isinstance(value['endpoint'], str) else ('', '', '')
    subnet = ipaddress.ip_network(value['subnet']) if text('subnet', r'[0-9.]{7,15}/24') else None
    if not (text('release', HEX64) and text('operation_id', UUID) and text('node_id', UUID) and
            text('agent_origin', r'https://[A-Za-z0-9.-]+(:[0-9]{1,5})?') and text('agent_token', r'[A-Za-z0-9_-]{43}') and
            text('signing_key', HEX64) and text('header_protection_key', HEX64) and
            text('egress', r'[A-Za-z0-9_.-]{1,15}') and value['egress'] not in ('lo', 'vlocksvc0') and
            type(port) is int and 1 <= port <= 65535 and endpoint_port == str(port) and
            re.fullmatch(r'[0-9.]{7,15}', ip) and ipaddress.ip_address(ip).version == 4 and
            subnet is not None and subnet.is_private and
            ('server_public_key' not in value or text('server_public_key', HEX64))):
        raise Failure('invalid_request')
    return value


def run(args, timeout):
    return subprocess.run(args, stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL,
                          timeout=timeout).returncode == 0


def installed(package):
    result = subprocess.run(['dpkg-query', '-W', '-f=${Status}', package], stdout=subprocess.PIPE,
                            stderr=subprocess.DEVNULL)
    return result.returncode == 0 and result.stdout == b'install ok installed'


def dependencies():
    missing = [p for p in PACKAGES if not installed(p)]
    if not missing:
        return
    if not shutil.which('apt-get') or not shutil.which('dpkg'):
        dependency_failed('bootstrap_manager_missing')
    arch = subprocess.run(['dpkg', '--print-architecture'], stdout=subprocess.PIPE, stderr=subprocess.DEVNULL)
    if arch.stdout.strip() != b'amd64':
        dependency_failed('bootstrap_host_unsupported')
    os.environ['DEBIAN_FRONTEND'] = 'noninteractive'
    try:
        if not run(['apt-get', 'update'], 240):
            dependency_failed('bootstrap_update_failed')
        if not run(['apt-get', 'install', '-y', '--no-install-recommends'] + missing, 300):
            dependency_failed('bootstrap_install_failed')
    except subprocess.TimeoutExpired:
        dependency_failed('bootstrap_timeout')
    if not all(installed(p) for p in PACKAGES):
        dependency_failed('bootstrap_verification_failed')


def unpack(archive, release):
    """Checks the archive against the release and unpacks it into OPT."""
    with tarfile.open(archive) as tar:
        members = {m.name: tar.extractfile(m).read() for m in tar.getmembers() if m.isfile()}
    listing = members.get('RELEASE')
    if listing is None or hashlib.sha256(listing).hexdigest() != release:
        raise Failure('release_mismatch')
    listed = dict(reversed(line.split('  ', 1)) for line in listing.decode().splitlines()[1:])
    if set(listed) != set(members) - {'RELEASE'} or 'welberia-node.service' not in listed or \
            any(hashlib.sha256(members[name]).hexdigest() != digest for name, digest in listed.items()):
        raise Failure('package_invalid')
    shutil.rmtree(OPT, ignore_errors=True)
    os.makedirs(OPT, mode=0o755)
    with tarfile.open(archive) as tar:
        tar.extractall(OPT, filter='data')
    return members['welberia-node.service']


def load():
    try:
        with open(STATE) as f:
            return json.load(f)
    except FileNotFoundError:
        return None


def save(state):
    os.makedirs(ETC, mode=0o700, exist_ok=True)
    fd = os.open(STATE + '.new', os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600)
    with os.fdopen(fd, 'w') as f:
        json.dump(state, f)
        f.flush()
        os.fsync(f.fileno())
    os.replace(STATE + '.new', STATE)


def prepare(value, archive):
    dependencies()
    from cryptography.hazmat.primitives import serialization
    from cryptography.hazmat.primitives.asymmetric.x25519 import X25519PrivateKey
    state = load()
    if state is not None and state['node_id'] != value['node_id']:
        raise Failure('another_node')
    if state is None:
        key = X25519PrivateKey.generate()
        raw = serialization.Encoding.Raw
        state = {'node_id': value['node_id'], 'active': False,
                 'private_key': key.private_bytes(raw, serialization.PrivateFormat.Raw,
                                                  serialization.NoEncryption()).hex(),
                 'server_public_key': key.public_key().public_bytes(raw, serialization.PublicFormat.Raw).hex()}
    if value.get('server_public_key', state['server_public_key']) != state['server_public_key']:
        raise Failure('key_mismatch')
    unit = unpack(archive, value['release'])
    for key in KEYS - {'format'}:
        state[key] = value[key]
    save(state)
    with open(ETC + '/nat.nft', 'w') as f:
        f.write('table ip welberia_node {\n chain postrouting {\n  type nat hook postrouting priority srcnat;\n'
                '  ip saddr %s oifname "%s" masquerade\n }\n}\n' % (value['subnet'], value['egress']))
    with open(UNIT, 'wb') as f:
        f.write(unit)
    subprocess.run(['systemctl', 'daemon-reload'], check=True)
    return state


def activate(value):
    state = load()
    if state is None or state['node_id'] != value['node_id'] or state['release'] != value['release'] or \
            value.get('server_public_key') != state['server_public_key']:
        raise Failure('not_prepared')
    with open('/etc/sysctl.d/60-welberia-node.conf', 'w') as f:
        f.write('net.ipv4.ip_forward=1\n')
    subprocess.run(['sysctl', '-q', '-w', 'net.ipv4.ip_forward=1'], check=True)
    subprocess.run(['systemctl', 'enable', '--now', 'welberia-node'], check=True, stdout=subprocess.DEVNULL,
                   stderr=subprocess.DEVNULL)
    if not run(['systemctl', 'is-active', '--quiet', 'welberia-node'], 30):
        raise Failure('inactive')
    state['active'] = True
    save(state)
    return state


def main(args):
    if not supported():
        reply(32, {'format': FORMAT, 'error': 'unsupported_server'})
    if args[:1] == ['prepare'] and len(args) == 3 and args[1] == '--archive':
        state = prepare(request(), args[2])
    elif args == ['activate']:
        state = activate(request())
    else:
        raise Failure('invalid_request')
    reply(0, {'format': FORMAT, 'node_id': state['node_id'], 'server_public_key': state['server_public_key']})


if __name__ == '__main__':
    try:
        main(sys.argv[1:])
    except Failure as failure:
        reply(1, {'format': FORMAT, 'error': str(failure)})
    except Exception:
        reply(1, {'format': FORMAT, 'error': 'install_failed'})
