package com.drarenor.loadbalance.example;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.iam.UserTokenService;
import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWHttpClientBuild;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;
import com.drarenor.loadbalance.client.httpclient.reroute.DWAttemptReRoutePlanner;
import com.drarenor.loadbalance.client.httpclient.reroute.DWDefaultReRoutePlanner;
import com.obnenia.component.loadbalance.api.LoadbalanceClassLoaderProvider;

import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Sends a GET to each URL through an HttpClient built with the chosen route planner, and prints
 * the status line and body, or the exception.
 * Arguments: default|attempt|reroute-default|reroute-attempt [name=value header ...] url ...
 */
@SpringBootApplication
public class ExampleClient {

    /** The host's beans: the context holder, the IAM stand-in and the class-loader provider. */
    @Bean
    public SpringContextUtils springContextUtils() {
        return new SpringContextUtils();
    }

    @Bean
    public UserTokenService dwUserTokenService(Environment environment) {
        // Binds every property under example.tokens into a String-to-String map for
        // UserTokenService, so example.tokens.k=v becomes entry k to v; when no such property is
        // set, the service gets an empty map.
        return new UserTokenService(Binder.get(environment).bind("example.tokens", Bindable.mapOf(String.class, String.class)).orElse(Map.of()));
    }

    @Bean
    public LoadbalanceClassLoaderProvider loadbalanceClassLoaderProvider() {
        // The provider reports this class's loader as the application loader and no module loaders
        // at all.
        return new LoadbalanceClassLoaderProvider() {
            @Override
            public ClassLoader getApplicationClassLoader() {
                return ExampleClient.class.getClassLoader();
            }

            @Override
            public Map<String, ClassLoader> getModuleClassLoaders() {
                return Map.of();
            }
        };
    }

    public static void main(String[] args) throws Exception {
        // Sets "env" to LOCAL only when it is unset, and before the context starts, so a value
        // given with -Denv is kept.
        if (System.getProperty("env") == null) {
            System.setProperty("env", "LOCAL");
        }
        ConfigurableApplicationContext context = SpringApplication.run(ExampleClient.class);
        DWMainExecWrapperFactory wrappers = context.getBean(DWMainExecWrapperFactory.class);
        HttpClientBuilder builder;
        // args[0] must exist, so running with no arguments throws ArrayIndexOutOfBoundsException;
        // any value other than the three named cases, "default" included, falls to
        // DWDefaultHttpLoadbalanceRoute.
        switch (args[0]) {
            case "attempt":
                builder = HttpClientBuilder.create().setRoutePlanner(context.getBean(DWAttemptHttpLoadbalanceRoute.class));
                break;
            case "reroute-default":
                builder = DWHttpClientBuild.create(wrappers.getWrapper()).setRoutePlanner(context.getBean(DWDefaultReRoutePlanner.class));
                break;
            case "reroute-attempt":
                builder = DWHttpClientBuild.create(wrappers.getWrapper(false)).setRoutePlanner(context.getBean(DWAttemptReRoutePlanner.class));
                break;
            default:
                builder = HttpClientBuilder.create().setRoutePlanner(context.getBean(DWDefaultHttpLoadbalanceRoute.class));
        }
        // try-with-resources closes the client after the last request and before the context is
        // shut down.
        try (CloseableHttpClient client = builder.build()) {
            for (int i = 1; i < args.length; i++) {
                // Arguments that are not URLs, such as headers, are skipped here and only read
                // inside send.
                if (args[i].startsWith("http://") || args[i].startsWith("https://")) {
                    send(client, args[i], args);
                }
            }
        }
        System.exit(SpringApplication.exit(context));
    }

    private static void send(CloseableHttpClient client, String url, String[] args) {
        HttpGet get = new HttpGet(url);
        for (int i = 1; i < args.length && args[i].contains("=") && !args[i].contains("://"); i++) {
            // The name is the text before the first '=' and the value is everything after it, so
            // "k=a=b" adds header k with value "a=b".
            get.addHeader(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        // A failure is printed instead of thrown, so the later URLs are still sent; the response
        // is closed after its body has been read.
        try (CloseableHttpResponse response = client.execute(get)) {
            System.out.println(url + " -> " + response.getStatusLine() + " " + EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            System.out.println(url + " -> " + e);
        }
    }
}
