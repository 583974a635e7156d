package com.brivitra.line.logs;

import com.brivitra.line.config.InitConfig;
import com.brivitra.line.config.SystemConfg;
import com.brivitra.line.util.TxnUtil;

import java.io.File;
import java.util.Arrays;

/**
 * Keeps the newest NOFLOGBACKUPFILE backup sets in the log backup path. bin/logbk and bin/logcl
 * write one set a folder, named by the backup time (yyyyMMddHHmmss).
 */
public class LogFileDelete {

	public static void removeOldLogFiles() throws Exception {
		File[] sets = new File(InitConfig.SER_LOG_BACKUP_PATH).listFiles(File::isDirectory);
		if (sets == null)
			return;
		Arrays.sort(sets);
		for (int i = 0; i < sets.length - InitConfig.SER_NOF_LOG_BACKUP_FILES; i++) {
			delete(sets[i]);
			TxnUtil.debug(null, SystemConfg.LOG_TYPE_OPERATION, null, "Removed log backup set " + sets[i]);
		}
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				delete(c);
		f.delete();
	}
}
