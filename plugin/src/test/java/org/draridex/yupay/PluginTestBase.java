package org.draridex.yupay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import standin.server.StandInServer;

/**
 * Base of the plug-in's tests: one stand-in server per test class, in a fresh run folder, with the
 * packaged plug-in jar (system property {@code yupay.jar}) in plugins/.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class PluginTestBase {
    protected Path runDir;
    protected File dataFolder;
    protected StandInServer server;

    /** Called before the server starts; may write files (config.yml, messages.yml) into the data folder. */
    protected void prepare(File dataFolder) throws Exception {
    }

    @BeforeAll
    void startServer() throws Exception {
        String jar = System.getProperty("yupay.jar");
        if (jar == null || !new File(jar).isFile()) {
            throw new IllegalStateException("system property yupay.jar must name the packaged plug-in jar: " + jar);
        }
        runDir = Files.createTempDirectory("yupay-run");
        Path plugins = Files.createDirectories(runDir.resolve("plugins"));
        Files.copy(Path.of(jar), plugins.resolve("YuPay.jar"), StandardCopyOption.REPLACE_EXISTING);
        dataFolder = Files.createDirectories(plugins.resolve("YuPay")).toFile();
        prepare(dataFolder);
        server = StandInServer.start(runDir.toFile());
        server.takeOutput();
    }

    @AfterAll
    void stopServer() throws IOException {
        if (server != null) {
            server.stop();
        }
        if (runDir != null) {
            try (Stream<Path> paths = Files.walk(runDir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Runs one console line (e.g. "as Steve yp code redeem GIFT1") and returns what it printed. */
    protected String run(String line) {
        server.takeOutput();
        server.line(line);
        return server.takeOutput();
    }

    /** The player, joined if not online yet. */
    protected Player player(String name) {
        return server.player(name);
    }
}
