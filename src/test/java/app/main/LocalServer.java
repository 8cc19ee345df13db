package app.main;

import java.io.IOException;

import stubs.StubServer;

/** Hands calls on to stubs.StubServer, which kotlinc cannot see (its folder is not its package path). */
final class LocalServer {
    private final StubServer server;

    LocalServer(int httpPort, int udpPort) throws IOException {
        server = StubServer.start(httpPort, udpPort);
    }

    String baseUrl() {
        return server.baseUrl();
    }

    void stop() {
        server.stop();
    }
}
