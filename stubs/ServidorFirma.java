/*
 * Stand-in for the signing platform's REST server (the API under api/v1/aplicativo/ that
 * ClienteRest calls), which can't be had here. It does the work for real from a folder:
 *
 *   java stubs/ServidorFirma.java <port> <folder> <minimum version>
 *
 * Each subfolder of <folder> is a process: its name is the identificador, the file "clave" holds
 * its security key, an optional "firmantes" its number of signers; the other files are its
 * documents. Signed documents are kept under <process>/firmados/ and served from then on, the state
 * in <process>/estado, the signatures' data in <process>/firmas, statistics in
 * <folder>/estadisticas.txt. Requests are served by their path, so it also answers as an HTTP proxy.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Routes each request under the API prefix by its first path segment: version compares dotted
 * numbers part by part, treating absent parts as zero; estadisticas appends the remaining segments
 * as one line; archivo reads or stores a document's signed versions. Any other segment is taken as
 * a process id, whose JSON is returned on GET and whose request body is otherwise written as its
 * estado, after which process requests get 422. The root folder and minimum version are static
 * fields set in main before the server starts.
 */
public class ServidorFirma {

    private static final String API = "/api/v1/aplicativo/";
    private static final String JSON = "application/json";
    private static final List<String> NO_DOCUMENTOS = List.of("clave", "firmantes", "estado", "firmas", "firmados");
    private static Path raiz;
    private static String versionMinima;

    public static void main(String[] args) throws IOException {
        raiz = Paths.get(args[1]);
        versionMinima = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ServidorFirma::atender);
        server.start();
        System.out.println("Servidor de firma en el puerto " + args[0]);
    }

    private static void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            if (!ruta.startsWith(API)) {
                responder(ex, 404, "text/plain", "No encontrado");
                return;
            }
            String[] partes = ruta.substring(API.length()).split("/");
            boolean get = "GET".equals(ex.getRequestMethod());
            String clave = ex.getRequestHeaders().getFirst("Authorization");
            if (partes[0].equals("version")) {
                responder(ex, 200, "text/plain", String.valueOf(compararVersion(partes[1], versionMinima) >= 0));
            } else if (partes[0].equals("estadisticas")) {
                Files.writeString(raiz.resolve("estadisticas.txt"), String.join(" ", List.of(partes).subList(1, partes.length)) + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                responder(ex, 200, "text/plain", "ok");
            } else if (partes[0].equals("archivo")) {
                archivo(ex, partes, clave, get);
            } else {
                Path dir = proceso(ex, partes[0], clave);
                if (dir == null) {
                    return;
                }
                if (get) {
                    responder(ex, 200, JSON, procesoJson(dir));
                } else {
                    Files.writeString(dir.resolve("estado"), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    responder(ex, 200, JSON, "{\"mensaje\":\"ok\"}");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            responder(ex, 500, "text/plain", e.toString());
        }
    }

    /**
     * The process folder when it exists, its key matches and it is not finalized; otherwise the
     * error is answered and null returned.
     */
    private static Path proceso(HttpExchange ex, String id, String clave) throws IOException {
        Path dir = raiz.resolve(id);
        if (!Files.isDirectory(dir)) {
            responder(ex, 404, JSON, "{\"message\":\"Proceso inexistente\"}");
        } else if (!Files.readString(dir.resolve("clave")).trim().equals(clave)) {
            responder(ex, 403, JSON, "{\"message\":\"Clave incorrecta\"}");
        } else if (Files.exists(dir.resolve("estado"))) {
            responder(ex, 422, JSON, "{\"message\":\"El proceso " + id + " ya fue finalizado\"}");
        } else {
            return dir;
        }
        return null;
    }

    /**
     * A document's id is the process id, '_' and its index among the process's documents.
     */
    private static void archivo(HttpExchange ex, String[] partes, String clave, boolean get) throws IOException {
        int separador = partes[1].lastIndexOf('_');
        Path dir = separador < 0 ? null : raiz.resolve(partes[1].substring(0, separador));
        List<String> documentos = dir != null && Files.isDirectory(dir) ? documentos(dir) : List.of();
        int indice = separador < 0 ? -1 : Integer.parseInt(partes[1].substring(separador + 1));
        if (indice < 0 || indice >= documentos.size() || !Files.readString(dir.resolve("clave")).trim().equals(clave)) {
            responder(ex, 404, JSON, "{\"mensajeError\":\"Archivo inexistente: " + partes[1] + "\"}");
            return;
        }
        String documento = documentos.get(indice);
        int firmas = firmas(dir, documento);
        if (get) {
            Path ultimo = firmas == 0 ? dir.resolve(documento) : dir.resolve("firmados").resolve(documento + "." + firmas);
            responder(ex, 200, "application/octet-stream", Files.readAllBytes(ultimo));
            return;
        }
        Files.createDirectories(dir.resolve("firmados"));
        Files.write(dir.resolve("firmados").resolve(documento + "." + (firmas + 1)), ex.getRequestBody().readAllBytes());
        Files.writeString(dir.resolve("firmas"), documento + " " + partes[2] + " " + partes[3] + " " + partes[4] + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        responder(ex, 200, JSON, "{\"mensaje\":\"ok\"}");
    }

    private static String procesoJson(Path dir) throws IOException {
        List<String> documentos = documentos(dir);
        int rondas = Integer.MAX_VALUE;
        StringBuilder archivos = new StringBuilder();
        for (int i = 0; i < documentos.size(); i++) {
            rondas = Math.min(rondas, firmas(dir, documentos.get(i)));
            archivos.append(i > 0 ? "," : "").append("{\"identificador\":\"").append(dir.getFileName()).append('_').append(i)
                    .append("\",\"nombre\":\"").append(documentos.get(i).replace("\"", "\\\"")).append("\"}");
        }
        Path firmantes = dir.resolve("firmantes");
        return "{\"cantidadFirmantes\":" + (Files.exists(firmantes) ? Files.readString(firmantes).trim() : "null")
                + ",\"catidadFirmasAplicadas\":" + (documentos.isEmpty() ? 0 : rondas) + ",\"archivos\":[" + archivos + "]}";
    }

    private static List<String> documentos(Path dir) throws IOException {
        try (Stream<Path> archivos = Files.list(dir)) {
            return archivos.map(p -> p.getFileName().toString()).filter(n -> !NO_DOCUMENTOS.contains(n)).sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * How many signed versions of the document the server has received.
     */
    private static int firmas(Path dir, String documento) {
        int n = 0;
        while (Files.exists(dir.resolve("firmados").resolve(documento + "." + (n + 1)))) {
            n++;
        }
        return n;
    }

    private static int compararVersion(String version, String minima) {
        String[] a = version.split("\\.");
        String[] b = minima.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diferencia = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (diferencia != 0) {
                return diferencia;
            }
        }
        return 0;
    }

    private static void responder(HttpExchange ex, int status, String tipo, String cuerpo) throws IOException {
        responder(ex, status, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int status, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }
}
