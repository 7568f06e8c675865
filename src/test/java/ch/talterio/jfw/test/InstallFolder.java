/*
 * A JUnit rule that builds a fresh install folder for each test with example/install.sh. It starts
 * an HTTP server on a free localhost port that answers from served and logs each requested path,
 * and writes an agent jar so child JVMs load DialogDriver. Tests fill served through serve, then
 * start child processes with run, runUpdater or runHost. Each run points user.home inside the
 * folder, fixes the locale to en_US, puts the stubs folder first on PATH and adds env. after stops
 * only the server, so the folder stays on disk.
 */
package ch.talterio.jfw.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

/**
 * An install folder laid out by example/install.sh from the build, with an update server on localhost
 * and child JVMs run in the folder under the DialogDriver agent, kdesu stand-in on the PATH and env set.
 */
public class InstallFolder extends ExternalResource
{
    public File dir;

    /**
     * Keyed by request path with a leading slash, e.g. /update.xml. It is concurrent because the
     * server thread reads it while the test writes it.
     */
    public final Map<String, byte[]> served = new ConcurrentHashMap<>();

    /**
     * Every requested path in order of arrival, including those answered with 404.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public HttpServer server;

    /**
     * Starts with KDE_FULL_SESSION=true. Tests may add or change entries before run, which copies
     * them over the child's inherited environment.
     */
    public final Map<String, String> env = new HashMap<>(Map.of("KDE_FULL_SESSION", "true"));

    private File agent;


    @Override
    protected void before() throws Exception
    {
        // The prefix contains a space, so every path below the folder does too; run quotes these
        // paths inside JAVA_TOOL_OPTIONS.
        dir = Files.createTempDirectory("install ").toFile();
        // The script path is relative, so it resolves from the test's working folder. A non-zero
        // exit fails the setup.
        assertTrue(new ProcessBuilder("bash", "example/install.sh", dir.getPath()).inheritIO().start().waitFor() == 0);
        // Port 0 lets the system pick a free port; url reads the actual port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A path with no entry gets 404 with length -1, meaning no body. Otherwise the exact
            // body length is sent before the bytes are written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (body != null)
                {
                    out.write(body);
                }
            }
        });
        server.start();

        // The jar holds only its manifest. Its Class-Path points at the compiled test classes,
        // from which the JVM loads DialogDriver.
        agent = new File(dir, "agent.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", DialogDriver.class.getName());
        manifest.getMainAttributes().putValue("Class-Path", new File("target/test-classes").toURI().toString());
        new JarOutputStream(Files.newOutputStream(agent.toPath()), manifest).close();
    }


    @Override
    protected void after()
    {
        server.stop(0);
    }


    public String url(String file)
    {
        return "http://localhost:" + server.getAddress().getPort() + "/" + file;
    }


    /**
     * Serves update.xml announcing the version (with the extra info entries "key=value") and update.zip
     * holding update.properties and the libraries it names.
     */
    public void serve(String version, String updateProperties, String... info) throws IOException
    {
        Properties xml = new Properties();
        xml.setProperty("product", "Demo");
        xml.setProperty("year", "2026");
        xml.setProperty("version", version);
        xml.setProperty("update", "update.zip");
        for (String entry : info)
        {
            // Each info entry must have the form key=value. Text after a second '=' is dropped, so
            // "a=b=c" sets a to b.
            xml.setProperty(entry.split("=")[0], entry.split("=")[1]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // storeToXML writes the properties XML format, whose content starts with '<'.
        xml.storeToXML(out, null);
        served.put("/update.xml", out.toByteArray());

        Properties libs = new Properties();
        // Only the values are used below; each one names a library to pack.
        libs.load(new java.io.StringReader(updateProperties));
        out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            zip.putNextEntry(new ZipEntry("update.properties"));
            // ISO-8859-1 is the encoding Properties.load reads, so the file loads back exactly as
            // written.
            zip.write(updateProperties.getBytes(StandardCharsets.ISO_8859_1));
            // The TreeSet drops duplicate values and sorts the names. Two keys naming the same jar
            // therefore produce one entry, and entries always come in the same order.
            for (Object lib : new TreeSet<>(libs.values()))
            {
                zip.putNextEntry(new ZipEntry(lib.toString()));
                // Each library holds only a short marker text, so a test can read an installed
                // file and tell which name it came from.
                zip.write(("library " + lib).getBytes(StandardCharsets.UTF_8));
            }
        }
        served.put("/update.zip", out.toByteArray());
    }


    public String read(String file) throws IOException
    {
        // The path is relative to the install folder; a missing file throws NoSuchFileException.
        return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
    }


    public void write(String file, String content) throws IOException
    {
        Files.write(new File(dir, file).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Runs the command in the folder, the dialogs answered by the rules; returns the exit code and
     * the output, or fails when it runs longer than a minute.
     */
    public Result run(String rules, String... command) throws Exception
    {
        // stderr is merged into stdout so the captured output keeps the order of both.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // JAVA_TOOL_OPTIONS is read by every JVM started with this environment, which then loads
        // the agent with the rules as its argument. The single quotes keep the paths that contain
        // spaces whole.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-javaagent:'" + agent + "=" + rules
                + "' -Duser.home='" + dir + "/home' -Duser.language=en -Duser.country=US");
        builder.environment().putAll(env);
        // Uses the Unix ':' separator. stubs resolves against the test's working folder.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
        Process process = builder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A separate thread drains the output, so the child cannot block on a full pipe while
        // waitFor waits.
        Thread reader = new Thread(() -> {
            try
            {
                process.getInputStream().transferTo(output);
            }
            catch (IOException x)
            {
                // process ended
            }
        });
        reader.start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // Kills a process still running after the minute so the reader thread reaches end of
        // stream. The assert below then fails the test before exitValue is read.
        process.destroyForcibly();
        // Waits at most five seconds for the rest of the output.
        reader.join(5000);
        String out = output.toString("UTF-8");
        assertTrue("still running:\n" + out, ended);
        return new Result(process.exitValue(), out);
    }


    /**
     * Runs the updater program as README does.
     */
    public Result runUpdater(String rules, String... args) throws Exception
    {
        // Both relative paths resolve in the install folder, which is the process's working
        // directory.
        List<String> command = new ArrayList<>(List.of("jre/bin/java", "-jar", "jfw-update.jar"));
        Collections.addAll(command, args);
        return run(rules, command.toArray(new String[0]));
    }


    /**
     * Runs HostApp, which calls UpdateLauncher.launch as the example's Update button does.
     */
    public Result runHost(String rules, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of("jre/bin/java", "-cp",
                "jfw-update.jar:lib/*:" + new File("target/test-classes").getAbsolutePath(), HostApp.class.getName()));
        Collections.addAll(command, args);
        return run(rules, command.toArray(new String[0]));
    }


    public static class Result
    {
        public final int exitCode;

        public final String output;


        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
