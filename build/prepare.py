#!/usr/bin/env python3
"""Build step, run by Maven in generate-sources (see pom.xml).

Unpacks the libraries' AARs and merges their manifests' components into the app's (jetifying those made against the old support library): their
classes go to target/classes (test-only ones to target/test-classes), their res is rewritten
where Debian's aapt 1 can't read it. Then aapt makes R for the app and for each library package
whose classes read their own R, and the resource apk that Robolectric loads; the committed
androidx/cardview/R.java keeps its ids (pinned through a public.xml). Last, it writes
Robolectric's test_config.properties and the stub cloud's TLS keystore.
"""
import copy
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
TEST_ONLY = ('androidx.test.',)
JETIFY = ('com.squareup.picasso.', 'com.code-troopers.betterpickers.')
COMMITTED_R = {'androidx.cardview': 'src/main/java/androidx/cardview/R.java'}
GEN = os.path.join(T, 'generated-sources', 'r')
MANIFEST = os.path.join(T, 'AndroidManifest.xml')
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def run(cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('failed: ' + ' '.join(cmd[:3]))
    return result


def jetify(aar):
    out = os.path.join(T, 'jetified', os.path.basename(aar))
    os.makedirs(os.path.dirname(out), exist_ok=True)
    cp = os.pathsep.join(glob.glob(os.path.join(T, 'jetifier', '*.jar')))
    run(['java', '-cp', cp, 'build/Jetify.java', aar, out])
    return out


def fix_library_res(path, data):
    """The three rewrites aapt 1 needs in library res."""
    text = data.decode('utf-8')
    if '/values' in path:
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"></id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]+")', r'\1\2', text)
        text = re.sub(r'(<attr\b[^>]*?name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r'\1', text)
    if '/layout' in path:
        text = text.replace('"@id/', '"@+id/')
    return text.encode('utf-8')


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    res_dir = os.path.join(T, 'aar-res', name)
    package, reads_own_r = None, False
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        own_r = (package.replace('.', '/') + '/R$').encode()
        jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
        for jar in jars:
            tmp = os.path.join(T, 'aar-tmp.jar')
            with open(tmp, 'wb') as f:
                f.write(z.read(jar))
            with zipfile.ZipFile(tmp) as cj:
                for entry in cj.namelist():
                    if entry.endswith('/') or entry == 'META-INF/MANIFEST.MF':
                        continue
                    data = cj.read(entry)
                    if entry.endswith('.class') and own_r in data:
                        reads_own_r = True
                    dest = os.path.join(classes_dir, entry)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, 'wb') as f:
                        f.write(data)
            os.remove(tmp)
        for entry in [n for n in z.namelist() if n.startswith('assets/') and not n.endswith('/')]:
            dest = os.path.join(T, 'assets', entry[len('assets/'):])
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(z.read(entry))
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        for entry in res:
            data = z.read(entry)
            if entry.endswith('.xml'):
                data = fix_library_res(entry, data)
            dest = os.path.join(res_dir, entry)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(data)
    return package, (os.path.join(res_dir, 'res') if res else None), reads_own_r, manifest


def merge_manifests(library_manifests):
    """The app's manifest with the libraries' components, as a merged manifest has them."""
    app = ET.parse('src/main/AndroidManifest.xml').getroot()
    package = app.get('package')
    application = app.find('application')
    name = '{%s}name' % ANDROID
    for text in library_manifests:
        library = ET.fromstring(text.replace('${applicationId}', package))
        for child in library.findall('application/*'):
            if child.get('{%s}node' % TOOLS) == 'remove':
                continue
            child = copy.deepcopy(child)
            for element in child.iter():
                for key in [k for k in element.attrib if k.startswith('{%s}' % TOOLS)]:
                    del element.attrib[key]
            same = [c for c in application if c.get(name) == child.get(name)]
            if same:
                present = {m.get(name) for m in same[0]}
                same[0].extend([c for c in child if c.get(name) not in present])
            else:
                application.append(child)
    ET.ElementTree(app).write(MANIFEST, encoding='utf-8', xml_declaration=True)


def committed_ids(path):
    ids, kind = [], None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(\d+);', line)
        if m and kind not in ('R', 'styleable'):
            ids.append((kind, m.group(1), '0x%08x' % int(m.group(2))))
    return ids


def write_public(pin_dir, pins):
    os.makedirs(os.path.join(pin_dir, 'values'), exist_ok=True)
    with open(os.path.join(pin_dir, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name, value in pins:
            if kind == 'style':
                name = name.replace('_', '.')
            f.write(f'    <public type="{kind}" name="{name}" id="{value}" />\n')
        f.write('</resources>\n')


def aapt(res_dirs, packages, out_apk, gen):
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-I', FRAMEWORK, '-J', gen, '-F', out_apk]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir('src/main/assets'):
        shutil.copytree('src/main/assets', os.path.join(T, 'assets'), dirs_exist_ok=True)
    if os.path.isdir(os.path.join(T, 'assets')):
        cmd += ['-A', os.path.join(T, 'assets')]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    run(cmd)
    for root, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(root, name)
            text = re.sub(r'/\*.*?\*/\s*', '', open(path).read(), flags=re.S)
            with open(path, 'w') as f:
                f.write(text)


def types_of(r_java):
    kinds = []
    for line in open(r_java):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m and m.group(1) != 'styleable':
            first = None
            kinds.append([m.group(1), first])
        m = re.match(r'\s*public static final int (\w+)=0x', line)
        if m and kinds and kinds[-1][1] is None:
            kinds[-1][1] = m.group(1)
    return kinds


def main():
    for d in ('aar-res', 'jetified', 'assets'):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    res_dirs, packages, manifests = [], [], []
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        base = os.path.basename(aar)
        if base.startswith(JETIFY):
            aar = jetify(aar)
        test_only = base.startswith(TEST_ONLY)
        package, res, reads_own_r, manifest = unpack(aar, os.path.join(T, 'test-classes' if test_only else 'classes'))
        if test_only:
            continue
        manifests.append(manifest)
        if res:
            res_dirs.append(res)
        if reads_own_r and package not in COMMITTED_R and package not in packages:
            packages.append(package)

    merge_manifests(manifests)

    # Pin the committed R's ids, and give every other type an id away from those and from 0x01.
    pins = [p for path in COMMITTED_R.values() for p in committed_ids(path)]
    pin_dir = os.path.join(T, 'pin-res')
    shutil.rmtree(pin_dir, ignore_errors=True)
    write_public(pin_dir, [])
    all_res = [pin_dir, 'src/main/res'] + res_dirs
    apk = os.path.join(T, 'resources.ap_')
    first = os.path.join(T, 'r-first')
    aapt(all_res, [], apk, first)
    taken = {int(v[4:6], 16) for _, _, v in pins}
    pinned_types = {k for k, _, _ in pins}
    free = (i for i in range(2, 0x7f) if i not in taken)
    for kind, name in types_of(os.path.join(first, 'com', 'elvalio', 'app', 'R.java')):
        if kind not in pinned_types and name:
            pins.append((kind, name, '0x7f%02x0000' % next(free)))
    write_public(pin_dir, pins)
    aapt(all_res, packages, apk, GEN)
    shutil.rmtree(first, ignore_errors=True)

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        f.write('android_merged_manifest=%s\n' % os.path.abspath(MANIFEST))
        f.write('android_custom_package=com.elvalio.app\n')

    keystore = os.path.join(T, 'stub-cloud.jks')
    # made again when this file changed (the names it lists)
    if not os.path.exists(keystore) or os.path.getmtime(keystore) < os.path.getmtime(__file__):
        if os.path.exists(keystore):
            os.remove(keystore)
        run(['keytool', '-genkeypair', '-keystore', keystore, '-storepass', 'changeit', '-keypass', 'changeit',
             '-alias', 'cloud', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
             '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost,ip:127.0.0.1,dns:storage.googleapis.com,dns:my.partner-sync.example'])


if __name__ == '__main__':
    main()
