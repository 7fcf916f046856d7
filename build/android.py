#!/usr/bin/env python3
"""Prepares the Android parts that Maven cannot: unpacks each AAR's classes into target/classes,
stages the app's and the AARs' resources for Debian's aapt v1, and runs aapt to make R.
Arguments: the build directory (target) and the folder for the generated R sources."""
import glob, os, re, shutil, subprocess, sys, zipfile

target, r_dir = sys.argv[1], sys.argv[2]
project = os.path.dirname(target)
classes = os.path.join(target, "classes")
staged = os.path.join(target, "res-staged")
shutil.rmtree(staged, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(r_dir, exist_ok=True)


def stage(src, dest, rewrite):
    shutil.copytree(src, dest)
    for path in glob.glob(os.path.join(dest, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = rewrite(text)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as inner:
                    for item in inner.namelist():
                        if not item.endswith("/") and (not item.startswith("META-INF/") or item.endswith(".kotlin_module")):
                            inner.extract(item, classes)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if res:
            unpacked = os.path.join(target, "aar-res", name)
            shutil.rmtree(unpacked, ignore_errors=True)
            z.extractall(unpacked, res)
            # aapt v1 rejects the <id name="x"/> shorthand
            stage(os.path.join(unpacked, "res"), os.path.join(staged, name),
                  lambda t: re.sub(r"<id\s+name=", '<item type="id" name=', t))
            res_dirs.append(os.path.join(staged, name))
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

# aapt v1 has no navigation resource type: the graphs go in as xml resources
app_res = os.path.join(staged, "app")
stage(os.path.join(project, "src", "main", "res"), app_res, lambda t: t.replace("@navigation/", "@xml/"))
navigation = os.path.join(app_res, "navigation")
if os.path.isdir(navigation):
    os.makedirs(os.path.join(app_res, "xml"), exist_ok=True)
    for graph in os.listdir(navigation):
        shutil.move(os.path.join(navigation, graph), os.path.join(app_res, "xml", graph))
    os.rmdir(navigation)

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(project, "src", "main", "AndroidManifest.xml"),
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-S", app_res]
for res in res_dirs:
    command += ["-S", res]
command += ["-J", r_dir, "-F", os.path.join(target, "resources.ap_"),
            "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(command, check=True)
