// Run by gmavenplus in generate-sources. There is no Android Gradle plugin here, so this does its
// two jobs for Maven: puts the classes of each Android library (AAR) on the classpath, and compiles
// the app's resources and manifest together with the libraries' by Debian's aapt into
// target/resources.ap_ and the R classes (see README).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import groovy.io.FileType
import java.util.zip.ZipInputStream

def target = new File(project.build.directory)
def unzip(InputStream input, File dir, Closure<Boolean> wanted) {
    def zip = new ZipInputStream(input)
    for (def e = zip.nextEntry; e != null; e = zip.nextEntry) {
        if (e.directory || !wanted(e.name)) continue
        def f = new File(dir, e.name)
        f.parentFile.mkdirs()
        f.withOutputStream { it << zip }
    }
}

def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        unzip(a.file.newInputStream(), dir) { !it.endsWith('.jar') || it == 'classes.jar' || it.startsWith('libs/') }
        // classes.jar and the jars under libs/ become one directory on the classpath.
        dir.eachFileRecurse { if (it.name.endsWith('.jar')) { unzip(it.newInputStream(), new File(dir, 'classes')) { true } } }
    }
    new File(dir, 'classes').mkdirs()
    a.file = new File(dir, 'classes')
    a.artifactHandler = new DefaultArtifactHandler('aar').with { addedToClasspath = true; it }
    if (a.scope != 'test') libraries << dir
}

// The libraries' res as Debian's aapt v1 (framework API 29) accepts them: the same resources in
// the older syntax that it reads; the -v30 and higher alternatives are left out.
def resDirs = [], packages = [], components = new StringBuilder(), permissions = new LinkedHashSet()
libraries.each { dir ->
    def manifest = new File(dir, 'AndroidManifest.xml').text.replaceAll(/(?s)<!--.*?-->/, '')
    packages << (manifest =~ /package="([^"]+)"/)[0][1]
    permissions.addAll(manifest.findAll(/<uses-permission[^>]*>/))
    def application = manifest =~ /(?s)<application[^>]*?>(.*?)<\/application>/
    if (application.find()) components << application.group(1)
    def res = new File(dir, 'res'), fixed = new File(dir, 'res-aapt')
    if (!res.exists()) return
    if (!fixed.exists()) {
        def macros = [:]
        res.eachFileRecurse(FileType.FILES) { f -> f.text.findAll(/<macro name="([^"]+)">([^<]*)<\/macro>/) { m, n, v -> macros[n] = v } }
        res.eachFileRecurse(FileType.FILES) { f ->
            def version = f.parentFile.name =~ /-v(\d+)/
            if (version.find() && version.group(1).toInteger() >= 30) return
            def text = f.text
            if (f.name.endsWith('.xml')) {
                text = text.replaceAll(/(?s)<macro name="[^"]+">[^<]*<\/macro>/, '')
                    .replaceAll(/@macro\/([\w.]+)/) { m, n -> macros[n] }
                    .replaceAll(/<id name=/, '<item type="id" name=')
                    .replaceAll(/(<attr name="android:[^"]+") format="[^"]+"/, '$1')
                    .replaceAll(/<attr format="[^"]+" (name="android:[^"]+")/, '<attr $1')
                    .replaceAll(/<attr name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
                    .replaceAll(/<dimen name="([^"]+)">(-?[\d.]+%?)<\/dimen>/) { m, n, v ->
                        "<item type=\"dimen\" name=\"$n\" format=\"${v.endsWith('%') ? 'fraction' : 'float'}\">$v</item>" }
                if (!f.parentFile.name.startsWith('values')) text = text.replace('"@id/', '"@+id/')
            }
            def copy = new File(fixed, res.toPath().relativize(f.toPath()).toString())
            copy.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) copy.text = text else copy.bytes = f.bytes
        }
    }
    resDirs << fixed
}

// The merged manifest: the app's, with the libraries' components and permissions; components
// declared by several libraries (Firebase's ComponentDiscoveryService) become one with all children.
def elements = new LinkedHashMap<String, List>()
(components =~ /(?s)<([\w-]+)\s([^>]*?)(\/>|>(.*?)<\/\1>)/).each { all, tag, attrs, end, inner ->
    def name = attrs =~ /android:name="([^"]+)"/
    def key = tag + (name.find() ? name.group(1) : attrs)
    if (elements[key]) elements[key][2] += inner ?: '' else elements[key] = [tag, attrs, inner ?: '']
}
def app = new File(project.basedir, 'src/main/AndroidManifest.xml').text
def appPackage = (app =~ /package="([^"]+)"/)[0][1]
def merged = new File(target, 'AndroidManifest.xml')
merged.text = app.replaceFirst(/<manifest /, '<manifest xmlns:tools="http://schemas.android.com/tools" ')
    .replaceFirst(/<manifest[^>]*>/) { it + '\n' + permissions.findAll { !app.contains(it) }.join('\n') }
    .replace('</application>', elements.values().collect { t, a, i -> "<$t $a>$i</$t>\n" }.join() + '</application>')
    .replace('${applicationId}', appPackage)

def gen = new File(target, 'generated-sources/r')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged.path,
    '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path,
    '-F', new File(target, 'resources.ap_').path, '-S', new File(project.basedir, 'src/main/res').path,
    '-A', new File(project.basedir, 'src/main/assets').path] + resDirs.collectMany { ['-S', it.path] }
gen.mkdirs()
def aapt = command.execute()
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue() != 0) throw new IllegalStateException("aapt failed: ${aapt.exitValue()}")

// Each library's R is the app's: its nested classes extend the app's, whose fields they reach.
def rFile = new File(gen, appPackage.replace('.', '/') + '/R.java')
rFile.text = rFile.text.replace('public static final class', 'public static class')
def types = rFile.text.findAll(/public static class (\w+)/) { m, t -> t }
(packages - appPackage).unique().each { p ->
    def r = new File(gen, p.replace('.', '/') + '/R.java')
    r.parentFile.mkdirs()
    r.text = "package $p;\npublic final class R {\n" +
        types.collect { "    public static class $it extends ${appPackage}.R.$it {}\n" }.join() + "}\n"
}
project.addCompileSourceRoot(gen.path)
