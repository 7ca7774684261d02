package com.qualenix.utils;

import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Dropbox's content hash of a local file: the SHA-256 of each 4 MiB block, concatenated, then
 * hashed again with SHA-256; lower-case hex, as in FileMetadata.getContentHash().
 */
public class ContentHasher
{
	private static final int kBlockSize = 4 * 1024 * 1024;

	/**
	 * Returns "" (never null) when the file cannot be read.
	 */
	public static String contentHash(String localPath)
	{
		try (FileInputStream in = new FileInputStream(localPath))
		{
			MessageDigest block = MessageDigest.getInstance("SHA-256");
			MessageDigest overall = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[64 * 1024];
			int inBlock = 0;
			int read;
			// Each read is capped at what the block still lacks, so no read straddles a 4 MiB
			// boundary.
			while ((read = in.read(buffer, 0, Math.min(buffer.length, kBlockSize - inBlock))) > 0)
			{
				block.update(buffer, 0, read);
				inBlock += read;
				if (inBlock == kBlockSize)
				{
					overall.update(block.digest());
					inBlock = 0;
				}
			}
			// A short last block is hashed too; an empty file hashes no block at all.
			if (inBlock > 0)
			{
				overall.update(block.digest());
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : overall.digest())
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (Exception ex)
		{
			return "";
		}
	}
}
