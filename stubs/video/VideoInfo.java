/*
 * Stand-in for YouTube's video-info service (it can't be had here), on port 80 of this machine,
 * which stubs/hosts names www.youtube.com:
 *   GET /get_video_info?video_id=<id>  form-encoded: status=ok and url_encoded_fmt_stream_map, one
 *       form-encoded entry (url, type) per video file of that id (<id>.<ext> or <id>-<name>.<ext>)
 *       in the folder it was started on, comma-separated; for an unknown id status=fail and a reason
 *   GET /videos/<file>  serves that file
 * Run: java stubs/video/VideoInfo.java <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

public class VideoInfo {

	static final String BASE = "http://www.youtube.com";

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : ".");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		server.createContext("/get_video_info", exchange -> {
			String id = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("video_id=")) {
					id = URLDecoder.decode(pair.substring("video_id=".length()), StandardCharsets.UTF_8);
				}
			}
			StringJoiner streams = new StringJoiner(",");
			for (File video : videos(folder, id)) {
				String name = video.getName();
				streams.add("url=" + encode(BASE + "/videos/" + name) + "&type=" + encode("video/" + name.substring(name.lastIndexOf('.') + 1)));
			}
			String reply = streams.length() > 0 ? "status=ok&url_encoded_fmt_stream_map=" + encode(streams.toString())
					: "status=fail&reason=" + encode("Unknown video id: " + id);
			send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/videos/", exchange -> {
			File video = new File(folder, exchange.getRequestURI().getPath().substring("/videos/".length()));
			if (video.getName().isEmpty() || !video.isFile() || !video.getParentFile().equals(folder)) {
				send(exchange, 404, "no such video".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 200, Files.readAllBytes(video.toPath()));
		});
		server.start();
		System.out.println("Video-info stand-in on port 80 serving " + folder);
	}

	static File[] videos(File folder, String id) {
		File[] videos = folder.listFiles((dir, name) -> !id.isEmpty() && (name.startsWith(id + ".") || name.startsWith(id + "-")));
		Arrays.sort(videos);
		return videos;
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
