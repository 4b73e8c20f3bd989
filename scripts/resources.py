#!/usr/bin/env python3
"""Run by Maven (generate-sources) as: resources.py <project dir> <build dir>.

Puts each AAR's classes.jar on the class paths (the support library's into <build>/classes, the
test libraries' into <build>/test-libs), merges the AARs' res/ with the app's into one folder
(aapt reads attributes only from its first -S folder; a resource defined twice keeps its first
definition, the app's before the libraries'), and has aapt make R for the app and every library
package, plus the resource package that Robolectric loads through test_config.properties.
"""
import os
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base, out = sys.argv[1], sys.argv[2]
if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
    sys.exit("needs: apt-get install -y aapt android-framework-res")

merged = os.path.join(out, "merged-res")
for d in (merged, os.path.join(out, "generated-sources", "r"), os.path.join(out, "test-libs")):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(os.path.join(out, "classes"), exist_ok=True)

# Resource folders in priority order: the app's, then each library's.
res_dirs = [("app", os.path.join(base, "src", "main", "res"))]
packages = []
aar_dir = os.path.join(out, "aars")
for aar in sorted(os.listdir(aar_dir)):
    name = aar[:-len(".aar")]
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        jar_path = os.path.join(out, "test-libs", name + ".jar")
        with open(jar_path, "wb") as f:
            f.write(z.read("classes.jar"))
        if name.startswith("androidx.test."):
            continue
        with zipfile.ZipFile(jar_path) as jar:
            jar.extractall(os.path.join(out, "classes"),
                           [n for n in jar.namelist() if not n.startswith("META-INF/")])
        os.remove(jar_path)
        package = ET.fromstring(z.read("AndroidManifest.xml")).get("package")
        if package not in packages:
            packages.append(package)
        entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if entries:
            target = os.path.join(out, "aar-res", name)
            z.extractall(target, entries)
            res_dirs.append((name, os.path.join(target, "res")))
# appcompat wins over the libraries it builds on
res_dirs[1:] = sorted(res_dirs[1:], key=lambda d: "appcompat" not in d[0])

seen_files = set()
seen_values = {}
for name, res in res_dirs:
    for kind in sorted(os.listdir(res)):
        os.makedirs(os.path.join(merged, kind), exist_ok=True)
        for file in sorted(os.listdir(os.path.join(res, kind))):
            src = os.path.join(res, kind, file)
            if not kind.startswith("values"):
                if (kind, file) not in seen_files:
                    seen_files.add((kind, file))
                    shutil.copy(src, os.path.join(merged, kind, file))
                continue
            tree = ET.parse(src)
            root = tree.getroot()
            for child in list(root):
                key = (kind, child.tag if child.tag != "item" else child.get("type"), child.get("name"))
                if key in seen_values:
                    root.remove(child)
                else:
                    seen_values[key] = name
            tree.write(os.path.join(merged, kind, name + "-" + file), encoding="utf-8", xml_declaration=True)
shutil.rmtree(os.path.join(out, "aar-res"), ignore_errors=True)

subprocess.check_call(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                       "--extra-packages", ":".join(packages),
                       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
                       "-S", merged, "-A", os.path.join(base, "src", "main", "assets"),
                       "-I", FRAMEWORK, "-J", os.path.join(out, "generated-sources", "r"),
                       "-F", os.path.join(out, "resources.ap_")])

config = os.path.join(out, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % os.path.join(out, "resources.ap_"))
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    f.write("android_custom_package=com.mivorio.dev230101.app214421\n")
