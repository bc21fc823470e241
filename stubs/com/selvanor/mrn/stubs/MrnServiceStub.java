/*
 * Stand-in for the MRN service, which can't be had here: a small HTTP server on 127.0.0.1,
 * given one app key and secret, that the tests start in-process. It checks the Basic auth
 * (401 otherwise), gives a new install a fresh installKey, keeps the install posts (with their
 * app events) and the invitations it receives, and answers the rewards it holds as a JSON array.
 */
package com.selvanor.mrn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class MrnServiceStub {
	private final HttpServer server;
	private final String authorization;
	
	public final Set<String> installKeys = ConcurrentHashMap.newKeySet();
	public final BlockingQueue<JSONObject> installPosts = new LinkedBlockingQueue<JSONObject>();
	public final BlockingQueue<JSONObject> invitations = new LinkedBlockingQueue<JSONObject>();
	public final JSONArray rewards = new JSONArray();
	
	private interface Answer {
		String answer(String body) throws Exception;
	}
	
	public MrnServiceStub(String appKey, String secret) throws IOException {
		authorization="Basic "+Base64.getEncoder().encodeToString((appKey+":"+secret).getBytes(StandardCharsets.UTF_8));
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/service/install/trackinstall", exchange -> serve(exchange, text -> {
			JSONObject body=new JSONObject(text);
			String installKey=body.optString("installKey", null);
			if (installKey==null) {
				installKey=UUID.randomUUID().toString();
				installKeys.add(installKey);
			}
			installPosts.add(body);
			return ok().put("installKey", installKey).toString();
		}));
		server.createContext("/service/invite/sendinvite", exchange -> serve(exchange, text -> {
			invitations.add(new JSONObject(text));
			return ok().toString();
		}));
		server.createContext("/manager/api/rewards", exchange -> serve(exchange, text -> rewards.toString()));
		server.start();
	}
	
	/* The address to give as the system property mrn.service.url */
	public String url() {
		return "http://127.0.0.1:"+server.getAddress().getPort()+"/service";
	}
	
	public String rewardsUrl() {
		return "http://127.0.0.1:"+server.getAddress().getPort()+"/manager/api/rewards";
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private static JSONObject ok() throws Exception {
		return new JSONObject().put("status", 1000).put("desc", "OK");
	}
	
	private void serve(HttpExchange exchange, Answer answer) throws IOException {
		try {
			int status=401;
			byte[] bytes=new byte[0];
			if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				String body=new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				bytes=answer.answer(body).getBytes(StandardCharsets.UTF_8);
				status=200;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length==0 ? -1 : bytes.length);
			try (OutputStream out=exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}
}
