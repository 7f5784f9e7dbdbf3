#!/usr/bin/env python3
"""Build step: puts the AARs' classes on the class path and links all resources with aapt v1.

Usage: android_resources.py <basedir> <target> <framework-res.apk>
1. unzips every AAR that maven-dependency-plugin copied to target/aars, and its classes.jar
   (and libs/*.jar) into target/classes;
2. rewrites AAR resource syntax that aapt v1 rejects, collects every id into one ids.xml;
3. runs aapt over the app's res first, then each AAR's res; R.java goes to
   target/generated-sources/r, the linked resources to target/resources.ap_;
4. writes a small R per AAR package whose inner classes extend the app's R.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target, framework = sys.argv[1:4]
APP_PACKAGE = "com.talnevan.app"
aars = os.path.join(target, "aars")
work = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
os.makedirs(classes, exist_ok=True)
if os.path.isdir(gen):
    shutil.rmtree(gen)
os.makedirs(gen)

ID_DECL = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ATTR_FORMAT = re.compile(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"')
ATTR_FORMAT_FIRST = re.compile(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")')
ID_USE = re.compile(r'@\+?id/([A-Za-z0-9_.]+)')


def unpack_jar(jar):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                z.extract(name, classes)


def fix_res(res):
    for folder in list(os.listdir(res)):
        if re.search(r'-v(3\d)(\b|-)', folder):
            shutil.rmtree(os.path.join(res, folder))
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml") or "values" not in os.path.basename(root):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = ID_DECL.sub(r'<item type="id" name="\1"/>', text)
            new = ATTR_FORMAT.sub(r'\1', new)
            new = ATTR_FORMAT_FIRST.sub(r'<attr \1', new)
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


res_dirs = [os.path.join(base, "src", "main", "res")]
packages = []
for aar in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
    out = os.path.join(work, aar[:-4])
    stamp = os.path.join(out, ".done")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            z.extractall(out)
        if os.path.isdir(os.path.join(out, "res")):
            fix_res(os.path.join(out, "res"))
        open(stamp, "w").close()
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            unpack_jar(jar)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    pkg = re.search(r'package="([^"]+)"', manifest).group(1)
    if pkg != APP_PACKAGE and pkg not in packages:
        packages.append(pkg)
    if os.path.isdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))

# every id used anywhere, declared once in a last, lowest-priority folder
ids = set()
for res in res_dirs:
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                ids.update(ID_USE.findall(open(os.path.join(root, f), encoding="utf-8").read()))
ids_res = os.path.join(target, "ids-res")
os.makedirs(os.path.join(ids_res, "values"), exist_ok=True)
with open(os.path.join(ids_res, "values", "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for i in sorted(ids):
        if not i.startswith("android:") and "." not in i:
            f.write('  <item type="id" name="%s"/>\n' % i)
    f.write("</resources>\n")
res_dirs.append(ids_res)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-I", framework,
       "-J", gen, "-F", os.path.join(target, "resources.ap_")]
for res in res_dirs:
    if os.path.isdir(res):
        cmd += ["-S", res]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
subprocess.run(cmd, check=True)

r_java = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
text = open(r_java, encoding="utf-8").read()
text = text.replace("public static final class", "public static class")
open(r_java, "w", encoding="utf-8").write(text)
kinds = re.findall(r'public static class (\w+) \{', text)
for pkg in packages:
    d = os.path.join(gen, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % pkg)
        for k in kinds:
            f.write("  public static final class %s extends %s.R.%s {}\n" % (k, APP_PACKAGE, k))
        f.write("}\n")
