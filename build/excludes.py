#!/usr/bin/env python3
"""Finds the source files that compile with the rest of the tree (excluding, round by round, every
file with an error) and writes the compiler excludes in pom.xml and the README's list of files left
out, each with its reason. Run after `mvn generate-sources` from the project's top folder:
    python3 build/excludes.py
"""
import collections, glob, os, re, subprocess

# Files that stay out whatever they compile to, with the reason (GUIDE: classes nothing calls).
STAY_OUT = {
    "src/main/java/unnamed/MetricsProto.java": "obfuscated protobuf classes that nothing in the build calls",
}
SDK_INTERNALS = ["MapCookieManager", "TokenExchangeHelper", "SignInRequest", "SessionConnector", "SubAuthenticator",
                 "LinkCodeHelper", "RequestAuthenticationMethod"]
for n in SDK_INTERNALS:
    STAY_OUT["src/main/java/unnamed/%s.java" % n] = "decompiled sign-in SDK internals; the sign-in SDK is a stand-in (stubs/)"

# Why a file that does not compile stays out by design (nothing in the app calls it).
SDK_PARTS = ["AccountData", "AdpDelegate", "AmazonAccountAuthenticator", "AuthoritySignatureRequest", "BundleRequestApi",
             "BundleResultHandler", "CacheStore", "CallbackRegistry", "CallbackResponses", "ChannelResolver", "ClientFactory",
             "ConnectionHelper", "CredentialsWebserviceAuthenticator", "DataStorage", "DeviceAttributes", "DirectedIdData",
             "ErrorBundles", "FutureBundleConverter", "MainThreadClient", "NameFieldsParser", "NoopSsoProvider",
             "PackageInfoUtils", "RegisterDeviceResponse", "RegisterDeviceResponseParser", "RegistrationCheckThrottle",
             "ServiceConnector", "SsoPlatformSingleton", "SsoWebserviceAuthenticator", "StoreRegistry", "IntentLauncher"]
REASONS = {"src/main/java/unnamed/%s.java" % n: "part of the sign-in SDK's internals that nothing in the app calls; it needs "
           "more of the SDK (the SDK is a stand-in, stubs/)" for n in SDK_PARTS}
for n in ["FireOsMetricsRecorder", "ThirdPartyDcpMetricsCollector"]:
    REASONS["src/main/java/unnamed/%s.java" % n] = ("the sign-in SDK's metrics collector, two versions of one class; nothing "
                                                    "calls it and no caller shows the members of the recorder types it needs")
for n in ["1", "3", "4", "18"]:
    REASONS["src/main/java/unnamed/BookMapService$%s.java" % n] = ("an inner class of BookMapService (built as AssetDownloader) that "
                                                                 "nothing creates; the methods it calls are not in the sources")
REASONS["src/main/java/unnamed/JobIntentEngine.java"] = ("the engine of the app's own copy of JobIntentService; the support "
                                                         "library's JobIntentService stands in its place and nothing calls it")
REASONS["src/main/java/unnamed/StructUtils.java"] = "nothing calls it, and it needs six classes that no caller shows"

subprocess.run(["mvn", "-q", "dependency:build-classpath", "-Dmdep.outputFile=target/cp.txt"], check=True,
               stdout=subprocess.DEVNULL)
cp = "target/classes:" + open("target/cp.txt").read().strip()
srcs = set(subprocess.run("find src/main/java -name '*.java'", shell=True, capture_output=True, text=True).stdout.split())
extra = glob.glob("target/generated-sources/r/**/*.java", recursive=True) + glob.glob("stubs/src/**/*.java", recursive=True)
reasons = {}
for f in list(srcs):
    if f in STAY_OUT:
        reasons[f] = STAY_OUT[f]
    elif re.search(r"\.\d+\.java$", f):
        reasons[f] = "a second class named %s, built under another name (FragmentResource); one copy is built" % os.path.basename(f).split(".")[0]
srcs -= set(reasons)
first = True
while True:
    open("target/srcs.txt", "w").write("\n".join(sorted(srcs) + extra))
    r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "100000", "-proc:none", "-encoding", "UTF-8", "-d", "target/excludes-out",
                        "-cp", cp, "@target/srcs.txt"], capture_output=True, text=True)
    lines = r.stderr.splitlines()
    bad = collections.defaultdict(set)
    for i, l in enumerate(lines):
        m = re.match(r"^(\S+\.java):\d+: error: (.*)", l)
        if not m:
            continue
        what = "errors"
        if m.group(2).startswith("cannot find symbol"):
            for nx in lines[i + 1:i + 5]:
                s = re.match(r"\s+symbol:\s+(?:class|variable) (\w+)", nx)
                if s:
                    what = s.group(1)
                    break
        bad[m.group(1)].add(what)
    stubs_bad = [f for f in bad if f not in srcs]
    if stubs_bad:
        raise SystemExit("these must compile: %s\n%s" % (stubs_bad, r.stderr[:4000]))
    if not bad:
        break
    for f, whats in bad.items():
        names = sorted(w for w in whats if w != "errors")
        if f in REASONS:
            reasons[f] = REASONS[f]
        elif first:
            reasons[f] = "does not compile yet: " + (("uses %s, not written yet" % ", ".join(names[:8]) + (" …" if len(names) > 8 else "")) if names else "errors in its own lines")
        else:
            reasons[f] = "uses classes that are left out: " + ", ".join(names[:8]) if names else "depends on files that are left out"
        srcs.discard(f)
    first = False

out = sorted(reasons)
pom = open("pom.xml").read()
block = "".join("            <exclude>%s</exclude>\n" % f[len("src/main/java/"):] for f in out)
pom = re.sub(r"(<excludes>\n).*?( *</excludes>)", lambda m: m.group(1) + block + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
readme = open("README.md").read()
section = "".join("- `%s`: %s\n" % (f, reasons[f]) for f in out)
readme = re.sub(r"(<!-- excludes -->\n).*?(<!-- /excludes -->)", lambda m: m.group(1) + section + m.group(2), readme, flags=re.S)
open("README.md", "w").write(readme)
print("%d files compile, %d left out" % (len(srcs), len(out)))
