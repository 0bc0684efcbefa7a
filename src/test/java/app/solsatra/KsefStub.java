/*
 * Compiles stubs/ksef/KsefStubServer.java with the JDK compiler into a temporary folder once per
 * JVM, loads the class through its own class loader and drives it only by reflection. start() is
 * synchronized, so concurrent first calls compile once. Each KsefStub wraps one running server
 * object, and url() and stop() call that object's port and stop methods.
 */
package app.solsatra;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.tools.ToolProvider;

/** The KSeF stand-in (stubs/ksef), compiled and started in this JVM on a free localhost port. */
public final class KsefStub
{
    /**
     * Values the stub's data accepts; tests build clients with them for a successful login.
     */
    public static final String NIP = "5261040828";
    public static final String TOKEN = "STUB-20261201-ALFA-0001|nip-5261040828|stubtoken";

    /**
     * Shared by all instances and null until the first start() compiles the server.
     */
    private static Class<?> server;
    private final Object stub;

    private KsefStub(Object stub) { this.stub = stub; }

    /** Starts a stand-in; settings override those of stubs/ksef/data/stub.properties. */
    public static synchronized KsefStub start(Properties settings) throws Exception
    {
        if (server == null)
        {
            Path out = Files.createTempDirectory("ksef-stub-classes");
            // run() returns 0 on success; the null streams send compiler output to the console.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-d", out.toString(), "stubs/ksef/KsefStubServer.java") != 0)
                throw new IllegalStateException("stubs/ksef/KsefStubServer.java does not compile");
            server = new URLClassLoader(new URL[]{out.toUri().toURL()}).loadClass("KsefStubServer");
        }
        // Port 0 asks for a free port; the data folder is resolved against the working directory,
        // so tests must run from the project root.
        return new KsefStub(server.getMethod("start", int.class, Path.class, Properties.class)
                .invoke(null, 0, Paths.get("stubs/ksef/data"), settings));
    }

    /** The address that the ksef.api.url setting takes. */
    public String url() throws Exception
    {
        // Asks the running server for its port on each call, since it was chosen only at start.
        return "http://localhost:" + server.getMethod("port").invoke(stub) + "/v2";
    }

    public void stop() throws Exception { server.getMethod("stop").invoke(stub); }
}
