package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.TestSimJobsTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TeciProps;

/** The command server's commands, wired as Run wires them: settings naming the model, an async
 * TCP server (on a free port) that sends the progress to a client that asked with connect. */
class ApiTest {
    @TempDir
    Path dir;

    static String exec(Api api, String line) {
        return api.exec(new IPacket() {
            @Override public String getMsg() { return line; }
            @Override public int getClientId() { return 0; }
        });
    }

    @Test
    void loadRunUntilEndAllOut() throws Exception {
        Path pth = dir.resolve("srv.pth");
        TestSimJobsTest.writeModel(pth.toFile(), 3);
        Config cfg = new Config();
        cfg.load(new StringReader("PTH_FILE=" + pth.toString().replace("\\", "/")));
        Api api = new Api(cfg, new TeciProps(), new ServerTcp(0, "TCP Server - async"));

        try (ServerSocket client = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(30_000);
            assertTrue(exec(api, "connect " + client.getLocalPort()).startsWith("OK connecting"));
            try (Socket s = client.accept()) {
                s.setSoTimeout(120_000);
                assertEquals("OK loaded srv.pth: 3 occupants", exec(api, "load"));
                assertTrue(exec(api, "status").startsWith("OK state=LOADED time=0.000 occupants=3/3"));
                assertEquals("OK running srv.pth", exec(api, "run"));

                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while (!(line = in.readLine()).startsWith("END"))
                    assertTrue(line.startsWith("PROGRESS"), line);
                assertTrue(line.matches("END TS=\\d+ T=[0-9.]+ .*OCCS=0/3 STATE=FINISHED"), line);
            }
        }
        String status = exec(api, "status");
        assertTrue(status.matches("OK state=FINISHED time=[0-9.]+ occupants=0/3 model=srv.pth"), status);
        double t = Double.parseDouble(status.split("time=")[1].split(" ")[0]);
        assertTrue(t > 3 && t < 60, status);
        assertEquals("OK 0 occupants at " + String.format(java.util.Locale.ROOT, "%.3f", t), exec(api, "occupants"));
    }
}
