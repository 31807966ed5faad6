/*
 * Holds two scripts, as text, for a remote Ubuntu host that must run them as root. The shell
 * script checks the host and installs python3 when it is missing, then prints ready. The Python
 * script needs that python3; it installs routing tools and turns on IPv4 forwarding, both live and
 * across reboots. The Python script prints one JSON line: ok with the uplink name, or ok false
 * with bootstrap_failed and exit status 1 on any exception. Its journal in
 * /etc/welberia/bootstrap.json lets a rerun finish or undo an interrupted change.
 */
package app.welberia.client.provision

/**
 * With set -eu the shell script stops at the first failed test, so non-root, anything but Ubuntu
 * 24.04 or a non-amd64 architecture ends it before apt runs; apt output goes to stderr, leaving
 * ready alone on stdout. In the Python script, guard requires each directory down to the path to
 * be root-owned and not group- or world-writable. file_guard requires a root-owned regular file
 * with no group or other bits, at most 256 KiB. persist writes through an exclusive temp file,
 * fsync, rename and directory fsync, so readers see the old or the new journal whole.
 */
internal object ProvisionBootstrap {
    // Check Python before touching apt or package metadata.
    val shell = "set -eu\n" +
        "test \"$(id -u)\" = 0\n" +
        "test -r /etc/os-release\n" +
        ". /etc/os-release\n" +
        "test \"\$ID\" = ubuntu\n" +
        "test \"\$VERSION_ID\" = 24.04\n" +
        "test \"$(dpkg --print-architecture)\" = amd64\n" +
        "if ! command -v python3 >/dev/null 2>&1; then\n" +
        "  export DEBIAN_FRONTEND=noninteractive\n" +
        "  export NEEDRESTART_MODE=l\n" +
        "  apt-get update >&2\n" +
        "  apt-get install -y --no-install-recommends python3 >&2\n" +
        "fi\n" +
        "printf 'ready\\n'"

    /**
     * Sysctl files are gathered by name, with later directories replacing earlier ones. Any line
     * that sets ip_forward or a conf forwarding key to anything but 1 fails the run, as does any
     * net.ipv4 key in a file sorting before 00-welberia-forward.conf. persist_forwarding uses a hard
     * link, so an existing config is kept and only revalidated. A journal left pending is settled
     * from the live ip_forward. If forwarding is off, only a host with just lo plus the uplink and
     * rule priorities exactly 0, 32766 and 32767 goes on. Its writable /proc/sys/net/ipv4 values
     * are snapshotted, the non-forwarding ones are rewritten after ip_forward is set, and all are
     * restored on failure.
     */
    val python = """
        import json,os,pathlib,stat,subprocess,sys,importlib.util,shutil
        def fail():
            print(json.dumps({'ok':False,'error':'bootstrap_failed'}));sys.exit(1)
        def run(args):
            return subprocess.check_output(args,stderr=subprocess.DEVNULL,timeout=240)
        def guard(p,private=False):
            for part in reversed([p]+list(p.parents)):
                info=part.lstat()
                if not stat.S_ISDIR(info.st_mode) or info.st_uid!=0 or info.st_mode&0o022:raise ValueError()
            if private and p.stat().st_mode&0o077:raise ValueError()
        def file_guard(p):
            info=p.lstat()
            if not stat.S_ISREG(info.st_mode) or info.st_uid!=0 or info.st_mode&0o077 or info.st_size>262144:raise ValueError()
        def persist(p,value):
            guard(p.parent,True)
            if p.exists() or p.is_symlink():file_guard(p)
            temp=p.with_name('.bootstrap-'+os.urandom(8).hex())
            fd=os.open(temp,os.O_WRONLY|os.O_CREAT|os.O_EXCL|os.O_NOFOLLOW,0o600)
            try:
                with os.fdopen(fd,'w') as f:json.dump(value,f);f.flush();os.fsync(f.fileno())
                os.replace(temp,p)
                directory=os.open(p.parent,os.O_RDONLY|os.O_DIRECTORY|os.O_NOFOLLOW)
                try:os.fsync(directory)
                finally:os.close(directory)
            finally:
                if temp.exists():temp.unlink()
        FORWARD_PATH='/etc/sysctl.d/00-welberia-forward.conf'
        FORWARD_CONTENT='# WelbeRia Android bootstrap v1\nnet.ipv4.ip_forward = 1\n'
        def forward_config():
            p=pathlib.Path(FORWARD_PATH);guard(p.parent)
            if p.exists() or p.is_symlink():
                file_guard(p)
                if p.read_text()!=FORWARD_CONTENT:raise ValueError()
                return p,True
            return p,False
        def check_persistent_forwarding():
            forward_config()
            files={}
            for directory in ('/lib/sysctl.d','/usr/lib/sysctl.d','/usr/local/lib/sysctl.d','/run/sysctl.d','/etc/sysctl.d'):
                base=pathlib.Path(directory)
                if base.exists():
                    for p in base.glob('*.conf'):files[p.name]=p
            legacy=pathlib.Path('/etc/sysctl.conf')
            if legacy.exists():files['sysctl.conf']=legacy
            for name,p in files.items():
                info=p.stat()
                if not stat.S_ISREG(info.st_mode) or info.st_size>1048576:raise ValueError()
                for line in p.read_text().splitlines():
                    clean=line.split('#',1)[0].split(';',1)[0].strip().lstrip('-')
                    if '=' not in clean:continue
                    key,value=(x.strip() for x in clean.split('=',1));key=key.replace('/','.')
                    if key=='net.ipv4.ip_forward' and value!='1':raise ValueError()
                    if key.startswith('net.ipv4.conf.') and key.endswith('.forwarding') and value!='1':raise ValueError()
                    if name<'00-welberia-forward.conf' and key.startswith('net.ipv4.'):raise ValueError()
        def persist_forwarding():
            p,exists=forward_config()
            if exists:return False
            temp=p.with_name('.welberia-forward-'+os.urandom(8).hex())
            fd=os.open(temp,os.O_WRONLY|os.O_CREAT|os.O_EXCL|os.O_NOFOLLOW,0o600)
            try:
                with os.fdopen(fd,'w') as f:f.write(FORWARD_CONTENT);f.flush();os.fsync(f.fileno())
                try:os.link(temp,p,follow_symlinks=False)
                except FileExistsError:
                    forward_config();return False
                directory=os.open(p.parent,os.O_RDONLY|os.O_DIRECTORY|os.O_NOFOLLOW)
                try:os.fsync(directory)
                finally:os.close(directory)
                return True
            finally:
                if temp.exists():temp.unlink()
        def remove_new_forwarding(existed_before):
            if existed_before:return
            p,exists=forward_config()
            if exists:
                p.unlink()
                directory=os.open(p.parent,os.O_RDONLY|os.O_DIRECTORY|os.O_NOFOLLOW)
                try:os.fsync(directory)
                finally:os.close(directory)
        def enable_forwarding(forward,journal,snapshots):
            _,existed=forward_config()
            state={'owner':'WelbeRia Android bootstrap v1','originalForwarding':forward.read_text().strip(),
                   'phase':'pending','snapshot':snapshots,'persistentExisted':existed}
            persist(journal,state)
            try:
                forward.write_text('1\n');restore_tunables(snapshots)
                if forward.read_text().strip()!='1':raise ValueError()
                persist_forwarding()
                state['phase']='enabled';persist(journal,state)
            except BaseException:
                try:
                    forward.write_text(state['originalForwarding']+'\n')
                    for location,old in snapshots.items():
                        if location.endswith('/ip_forward'):continue
                        p=pathlib.Path(location)
                        if p.read_text().strip()!=old:p.write_text(old+'\n')
                    remove_new_forwarding(existed)
                    state['phase']='rolled_back';persist(journal,state)
                except BaseException:pass
                raise

        def restore_tunables(snapshot):
            for location,old in snapshot.items():
                if not location.startswith('/proc/sys/net/ipv4/') or not isinstance(old,str) or len(old)>512:raise ValueError()
                if location.endswith('/ip_forward') or location.endswith('/forwarding'):continue
                p=pathlib.Path(location)
                if p.read_text().strip()!=old:p.write_text(old+'\n')
        try:
            if os.geteuid()!=0 or os.uname().machine!='x86_64':raise ValueError()
            base=pathlib.Path('/etc/welberia');journal=base/'bootstrap.json';previous=None
            if not base.exists():base.mkdir(mode=0o700)
            guard(base,True)
            if journal.exists():
                file_guard(journal);previous=json.loads(journal.read_text())
                if previous.get('owner')!='WelbeRia Android bootstrap v1':raise ValueError()
            if list(base.iterdir()):
                managed=pathlib.Path('/opt/welberia/.welberia-managed');own=previous is not None
                if not own and managed.exists() and not managed.is_symlink():
                    info=managed.lstat()
                    own=info.st_uid==0 and not info.st_mode&0o022 and managed.read_text()=='WelbeRia installer v1\n'
                if not own:raise ValueError()
            check_persistent_forwarding()
            needed=[]
            if not shutil.which('ip') or not shutil.which('ss'):needed.append('iproute2')
            if not shutil.which('iptables') or not shutil.which('ip6tables'):needed.append('iptables')
            if importlib.util.find_spec('cryptography') is None:needed.append('python3-cryptography')
            if needed:
                env=dict(os.environ);env['DEBIAN_FRONTEND']='noninteractive';env['NEEDRESTART_MODE']='l'
                subprocess.run(['apt-get','update'],stdout=subprocess.DEVNULL,stderr=subprocess.DEVNULL,env=env,check=True,timeout=240)
                subprocess.run(['apt-get','install','-y','--no-install-recommends']+needed,stdout=subprocess.DEVNULL,stderr=subprocess.DEVNULL,env=env,check=True,timeout=240)
            for tool in ('systemctl','systemd-creds','systemd-analyze','ip','ss','iptables','ip6tables'):
                if not shutil.which(tool):raise ValueError()
            if not stat.S_ISCHR(pathlib.Path('/dev/net/tun').stat().st_mode):raise ValueError()
            upl=json.loads(run(['ip','-j','-4','route','get','1.1.1.1']))[0]['dev']
            forward=pathlib.Path('/proc/sys/net/ipv4/ip_forward')
            if previous is not None and previous.get('phase')=='pending':
                restore_tunables(previous['snapshot'])
                previous['phase']='enabled' if forward.read_text().strip()=='1' else 'rolled_back'
                persist(journal,previous)
            if forward.read_text().strip()!='1':
                # Only a fresh, single-uplink host is eligible for automatic routing.
                links=json.loads(run(['ip','-j','link','show']))
                if {x['ifname'] for x in links}!={'lo',upl}:raise ValueError()
                rules=json.loads(run(['ip','-j','-4','rule','show']))
                if {x.get('priority') for x in rules}!={0,32766,32767}:raise ValueError()
                snapshots={}
                for directory,_,files in os.walk('/proc/sys/net/ipv4'):
                    for filename in files:
                        p=pathlib.Path(directory)/filename
                        try:
                            if p.stat().st_mode&0o200:
                                text=p.read_text().strip()
                                if len(text)<=512:snapshots[str(p)]=text
                        except OSError:pass
                enable_forwarding(forward,journal,snapshots)
            else:
                persist_forwarding()
                if previous is None:persist(journal,{'owner':'WelbeRia Android bootstrap v1','originalForwarding':'1','phase':'unchanged'})
            print(json.dumps({'ok':True,'uplink':upl,'ipv4Forwarding':True}))
        except BaseException:fail()
    """.trimIndent()
}
