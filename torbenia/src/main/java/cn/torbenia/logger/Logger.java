package cn.torbenia.logger;

import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.kits.Forms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * Writes log lines to logPath/hsm-yyyyMMdd.log, one file a day.
 * <pre>
 * [LOGGER]
 * logsw=error,warn   levels written: any of error, warn, info, debug (default error)
 * logPath=./talogs/  directory of the log files, made if missing (default ./talogs/)
 * </pre>
 * Messages are String.format formats; byte[] arguments are written as hex. The static append*
 * methods write through the instance of the last getInstance.
 */
public class Logger {
	private static final String cfgDomain = "LOGGER";
	private static Logger logger = null;

	private String logSwitch = "error";
	private String logPath = "./talogs/";

	private Logger(Configuration conf) {
		if (conf != null) {
			logSwitch = conf.getValue(cfgDomain, "logsw", logSwitch).toLowerCase();
			logPath = conf.getValue(cfgDomain, "logPath", logPath);
		}
	}

	/** @return the current instance; one with the defaults if none was made */
	public synchronized static Logger getInstance() {
		if (logger == null)
			logger = new Logger(null);
		return logger;
	}

	/** Makes an instance from the [LOGGER] domain of conf; it becomes the current instance. */
	public synchronized static Logger getInstance(Configuration conf) {
		logger = new Logger(conf);
		return logger;
	}

	public static void appendError(String format, Object... args) {
		getInstance().error(format, args);
	}

	public static void appendError(String message, Throwable e) {
		getInstance().error(e, message);
	}

	public static void appendError(ErrorCodesInf errCode, String format, Object... args) {
		getInstance().error(errCode, format, args);
	}

	public static void appendDebug(String message) {
		getInstance().debug(message);
	}

	/** Records a property of the running SDK, such as the provider version, at info level. */
	public static void appendProperties(String properties) {
		getInstance().info("Properties: %s", properties);
	}

	public void error(String format, Object... args) {
		write("error", null, null, format, args);
	}

	/** Writes the message followed by the stack trace of e. */
	public void error(Throwable e, String format, Object... args) {
		write("error", null, e, format, args);
	}

	/** Writes the message followed by errCode, e.g. "...[-201:Null parameter]". */
	public void error(ErrorCodesInf errCode, String format, Object... args) {
		write("error", errCode, null, format, args);
	}

	public void warn(String format, Object... args) {
		write("warn", null, null, format, args);
	}

	public void warn(Throwable e, String format, Object... args) {
		write("warn", null, e, format, args);
	}

	public void info(String format, Object... args) {
		write("info", null, null, format, args);
	}

	public void debug(String format, Object... args) {
		write("debug", null, null, format, args);
	}

	private void write(String level, ErrorCodesInf errCode, Throwable e, String format, Object[] args) {
		if (!logSwitch.contains(level))
			return;
		String msg = format;
		if (args != null && args.length > 0) {
			Object[] a = args.clone();
			for (int i = 0; i < a.length; i++)
				if (a[i] instanceof byte[])
					a[i] = Forms.byteToHexString((byte[]) a[i]);
			try {
				msg = String.format(format, a);
			} catch (IllegalFormatException ex) {
				msg = format + " " + Arrays.toString(a);
			}
		}
		if (errCode != null)
			msg += errCode.toString();
		Date now = new Date();
		File dir = new File(logPath);
		// one lock for all instances, which may share a file
		synchronized (Logger.class) {
			dir.mkdirs();
			try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					new File(dir, String.format("hsm-%tY%<tm%<td.log", now)), true), StandardCharsets.UTF_8))) {
				pw.printf("%tF %<tT.%<tL [%s] [%s] %s%n", now, level.toUpperCase(), Thread.currentThread().getName(), msg);
				if (e != null)
					e.printStackTrace(pw);
			} catch (IOException ex) {
				System.err.println("Cannot write log in <" + logPath + ">: " + msg);
			}
		}
	}
}
