// Stand-in for a Linux gateway's SSH server (not the maker's code): Apache MINA sshd on the
// gateway's own 127.0.0.x address, port 22, with one user and password. It runs the commands it is
// sent (ls -l, rm, rm -rf, mkdir, kill...) as real processes on this machine, in a working folder
// (standard error on the channel's error stream, as an SSH server sends it), lists for ps the
// processes whose working directory lies in that folder (the gateway's own processes, a short list),
// serves scp, and answers the rci command (the request on standard input) from a SimulatedDevice.
// It offers the key exchange, host key, cipher and MAC algorithms that ganymed-ssh2 build210 speaks.
package com.pelviza.standins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class GatewaySshServer {

	private final SshServer server;

	public GatewaySshServer(SimulatedDevice device, Path workingFolder, String address, int port) throws IOException {
		server = SshServer.setUpDefaultServer();
		server.setHost(address);
		server.setPort(port);
		server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
		server.setCipherFactories(List.of(BuiltinCiphers.aes128ctr, BuiltinCiphers.aes128cbc));
		server.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		server.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser"));
		Files.delete(keys.getPath());
		keys.setAlgorithm("RSA");
		server.setKeyPairProvider(keys);
		server.setPasswordAuthenticator((user, password, session) -> user.equals(device.user) && password.equals(device.password));
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> new AbstractCommandSupport(command, null) {
			@Override
			public void run() {
				try {
					String reply = command.equals("rci") ? device.answer(new String(getInputStream().readAllBytes(), StandardCharsets.UTF_8))
							: command.equals("ps") ? processList(workingFolder.toRealPath()) : null;
					if (reply != null) {
						getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
						getOutputStream().flush();
						onExit(0);
						return;
					}
					Process process = new ProcessBuilder("sh", "-c", command).directory(workingFolder.toFile()).start();
					process.getOutputStream().close();
					process.getInputStream().transferTo(getOutputStream());
					process.getErrorStream().transferTo(getErrorStream());
					getOutputStream().flush();
					getErrorStream().flush();
					onExit(process.waitFor());
				} catch (Exception e) {
					onExit(1, String.valueOf(e.getMessage()));
				}
			}
		}).build());
		server.start();
	}

	// "PID USER COMMAND" lines, as the gateway's ps prints them, for the processes working in the folder.
	private static String processList(Path folder) {
		StringBuilder list = new StringBuilder("  PID USER     COMMAND\n");
		ProcessHandle.allProcesses().filter(p -> {
			try {
				return Files.readSymbolicLink(Path.of("/proc", String.valueOf(p.pid()), "cwd")).startsWith(folder);
			} catch (IOException e) {
				return false;
			}
		}).forEach(p -> list.append(String.format("%5d %-8s %s%n", p.pid(), p.info().user().orElse("?"), p.info().commandLine().orElse("?"))));
		return list.toString();
	}

	public void stop() throws IOException {
		server.stop(true);
	}
}
