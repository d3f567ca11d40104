"""Mends the unpacked library resources (aapt2 output) in target/aar for Debian's aapt v1, writes
the packages of the libraries that have resources to target/library-packages.txt (aapt's
--extra-packages), and writes the tiny framework package that adds android:lStar (API 31) to
framework-res.apk (API 29). Runs on every build; each step leaves mended files as they are."""
import pathlib
import re
import shutil
import sys

target = pathlib.Path(sys.argv[1])
res_dirs = sorted(p for p in target.glob('aar/*/res') if p.is_dir())

# Folders qualified -v31 and higher name @android:color/system_* colours of API 31+.
for res in res_dirs:
    for folder in list(res.iterdir()):
        version = re.search(r'-v(\d+)$', folder.name)
        if version and int(version.group(1)) >= 31:
            shutil.rmtree(folder)

files = [f for res in res_dirs for f in res.rglob('*.xml')]
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text('utf-8')):
        macros[name] = value.strip()


def macro(match):
    value = macros[match.group(1)]
    # A macro's value may name another macro.
    return re.sub(r'@macro/([\w.]+)', macro, value)


for f in files:
    text = original = f.read_text('utf-8')
    text = re.sub(r'<id name=', '<item type="id" name=', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', macro, text)
    text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    if f.parent.name.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    if text != original:
        f.write_text(text, 'utf-8')

packages = []
for res in res_dirs:
    manifest = (res.parent / 'AndroidManifest.xml').read_text('utf-8')
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
(target / 'library-packages.txt').write_text(':'.join(packages))

extra = target / 'framework-extra'
(extra / 'res/values').mkdir(parents=True, exist_ok=True)
(extra / 'AndroidManifest.xml').write_text(
    '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
(extra / 'res/values/values.xml').write_text(
    '<resources>\n    <attr name="lStar" format="float"/>\n'
    '    <public type="attr" name="lStar" id="0x0101055a"/>\n</resources>\n')
