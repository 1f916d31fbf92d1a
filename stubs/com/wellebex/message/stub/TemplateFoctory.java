/*
 * Part of the message server stand-in (see MessageServer): a message factory over a plain XML
 * template, which it compresses with zlib, as the server does, before TemplateParser reads it.
 */
package com.wellebex.message.stub;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.template.TemplateParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.DeflaterOutputStream;

public class TemplateFoctory extends HSMessageFoctory {

	private final byte[] mCompressed;
	private final File mTemplateFile;

	public TemplateFoctory(String xmlPath) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream zlib = new DeflaterOutputStream(bos)) {
			zlib.write(Files.readAllBytes(Paths.get(xmlPath)));
		}
		mCompressed = bos.toByteArray();
		mTemplateFile = File.createTempFile("template", ".zlib");
		mTemplateFile.deleteOnExit();
		Files.write(mTemplateFile.toPath(), mCompressed);
	}

	/** The template as it goes over the wire. */
	public byte[] getCompressed() {
		return mCompressed;
	}

	@Override
	public void init() {
		mBizs = new TemplateParser(mTemplateFile.getPath()).getBizs();
	}
}
