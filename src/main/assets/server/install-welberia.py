#!/usr/bin/python3
"""WelbeRia server installer. The app uploads it beside package.tar and runs it as root on the VPS:
  python3 install-welberia.py --archive package.tar --endpoint IP:52077 --uplink DEV
It unpacks the package into /opt/welberia, installs vlockctl and the welberia service, makes the server's
keys (kept on a rerun, with the peers), starts the service and prints one JSON line:
{"success": true, "active": true}, or "success": false with exit status 1."""
import argparse, json, os, pathlib, shutil, subprocess, sys, tarfile
from cryptography.hazmat.primitives import serialization
from cryptography.hazmat.primitives.asymmetric.x25519 import X25519PrivateKey

OPT = pathlib.Path('/opt/welberia')
ETC = pathlib.Path('/etc/welberia')
RAW = serialization.Encoding.Raw


def install(archive, endpoint, uplink):
    with tarfile.open(archive) as tar:
        if not {'vlockctl', 'welberia.service'} <= set(tar.getnames()):
            raise ValueError('package')
        OPT.mkdir(mode=0o755, exist_ok=True)
        tar.extractall(OPT, filter='data')
    shutil.copyfile(OPT / 'vlockctl', '/usr/local/sbin/vlockctl')
    os.chmod('/usr/local/sbin/vlockctl', 0o700)
    shutil.copyfile(OPT / 'welberia.service', '/etc/systemd/system/welberia.service')
    (OPT / '.welberia-managed').write_text('WelbeRia installer v1\n')
    ETC.mkdir(mode=0o700, exist_ok=True)
    state_path = ETC / 'state.json'
    if state_path.exists():
        state = json.loads(state_path.read_text())
    else:
        key = X25519PrivateKey.generate()
        state = {'protocol': 'welberia', 'generation': 0, 'peers': [],
                 'private_key': key.private_bytes(RAW, serialization.PrivateFormat.Raw, serialization.NoEncryption()).hex(),
                 'server_public_key': key.public_key().public_bytes(RAW, serialization.PublicFormat.Raw).hex(),
                 'header_protection_key': os.urandom(32).hex()}
    state['endpoint'] = endpoint
    fd = os.open(state_path, os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600)
    with os.fdopen(fd, 'w') as f:
        json.dump(state, f)
    (ETC / 'welberia.env').write_text('UPLINK=%s\n' % uplink)
    subprocess.run(['/usr/local/sbin/vlockctl', 'apply'], check=True, stdout=subprocess.DEVNULL)
    subprocess.run(['systemctl', 'daemon-reload'], check=True)
    subprocess.run(['systemctl', 'enable', 'welberia'], check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    subprocess.run(['systemctl', 'restart', 'welberia'], check=True)
    return subprocess.run(['systemctl', 'is-active', '--quiet', 'welberia']).returncode == 0


if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    for name in ('--archive', '--endpoint', '--uplink'):
        parser.add_argument(name, required=True)
    args = parser.parse_args()
    try:
        active = install(args.archive, args.endpoint, args.uplink)
    except Exception:
        active = False
    print(json.dumps({'success': active, 'active': active}))
    sys.exit(0 if active else 1)
