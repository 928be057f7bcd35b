package com.drarenor.loadbalance.support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes an Apollo namespace as the local file that apollo-client reads in local mode.
 */
public class ApolloFiles {

    public static void write(String namespace, String properties) throws IOException {
        String appId = System.getProperty("app.id");
        Path dir = Paths.get(System.getProperty("apollo.cache-dir"), appId, "config-cache");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(appId + "+default+" + namespace + ".properties"), properties);
    }
}
