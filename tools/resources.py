#!/usr/bin/env python3
"""Build step (Maven's generate-sources phase): unpacks the AARs that maven-dependency-plugin copied
to target/aars, puts their classes into target/classes, links the app's and their res/ with
Debian's aapt into target/resources.ap_, writes each library's R class from aapt's ids and the
test_config.properties that points Robolectric at the manifest and the .ap_."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack():
    shutil.rmtree(os.path.join(T, 'aar'), ignore_errors=True)
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        d = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(d)
        for jar in glob.glob(os.path.join(d, 'classes.jar')) + glob.glob(os.path.join(d, 'libs', '*.jar')):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(T, 'classes'), [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
        libs.append(d)
    return libs


def rewrite(res_dirs):
    """aapt1 reads none of aapt2's own syntax: rewrite it in plain text."""
    # Resources for API 30 and up need a newer framework than Debian's framework-res (API 29).
    for d in [d for r in res_dirs for d in glob.glob(os.path.join(r, '*-v3[0-9]*'))]:
        shutil.rmtree(d)
    files = [f for r in res_dirs for f in glob.glob(os.path.join(r, '*', '*.xml'))]
    text = {f: open(f, encoding='utf-8').read() for f in files}
    macros = {}
    for f, s in text.items():
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s):
            macros[name] = value.strip()
    for f, s in text.items():
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        s = re.sub(r'<id name=', '<item type="id" name=', s)
        s = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r'<attr \1', s)
        s = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r'\1', s)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
        # android:lStar is API 31, newer than Debian's framework-res: a local attr keeps the styleable index.
        s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if s != text[f]:
            open(f, 'w', encoding='utf-8').write(s)
    for r in res_dirs:
        ids = sorted({i for f in files if f.startswith(r + os.sep) for i in re.findall(r'@\+id/(\w+)', text[f])})
        if ids:
            with open(os.path.join(r, 'values', 'forward_ids.xml'), 'w') as out:
                out.write('<resources>\n%s</resources>\n' % ''.join('<item type="id" name="%s"/>\n' % i for i in ids))


def r_classes(libs, symbols):
    ids = {}
    for line in open(symbols):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        ids[(typ, name)] = (kind, value)
    out_root = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(out_root, ignore_errors=True)
    for d in libs:
        txt = os.path.join(d, 'R.txt')
        if not os.path.exists(txt) or not os.path.getsize(txt):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
        types = {}
        for line in open(txt):
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in ids:
                kind, value = ids[(parts[1], parts[2])]
                types.setdefault(parts[1], []).append('    public static %s %s = %s;\n' % (kind, parts[2], value.strip()))
        path = os.path.join(out_root, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('package %s;\npublic final class R {\n' % package)
            for typ, fields in types.items():
                f.write('  public static final class %s {\n%s  }\n' % (typ, ''.join(fields)))
            f.write('}\n')


def main():
    libs = unpack()
    res = [os.path.join(d, 'res') for d in libs if os.path.isdir(os.path.join(d, 'res'))]
    rewrite(res)
    gen = os.path.join(T, 'aapt')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for r in res:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK, '-F', os.path.join(T, 'resources.ap_'), '-J', gen, '--output-text-symbols', gen]
    subprocess.run(cmd, check=True)
    r_classes(libs, os.path.join(gen, 'R.txt'))
    tools = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.talbetix\n' % (
            os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), os.path.join(T, 'resources.ap_')))


main()
