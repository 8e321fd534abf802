package org.qualemex.aperture.assemblymojo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;

/**
 * Special assemble mojo that creates a .zip file in the eclipse/plugins style, i.e.
 * with bundle jars named after their symbolic name and version.
 * 
 * @goal eclipse-assembly
 * @phase package
 */
public class EclipseAssemblyMojo extends AbstractMojo {

	/**
	 * @parameter
	 * @required
	 */
	private String folder;

	/**
	 * @parameter
	 * @required
	 */
	private String outputFolder;
	
	/**
	 * @component
	 */
	private MavenProjectHelper projectHelper;

	/**
	 * @parameter expression="${project}"
	 * @required
	 * @readonly
	 */
	private MavenProject project;

	/**
	 * Executes the mojo.
	 */
	public void execute() throws MojoExecutionException {
		File folderFile = new File(folder).getAbsoluteFile();

		if (!folderFile.exists()) {
			throw new MojoExecutionException("folder: " + folder + " doesn't exist");
		}
		if (!folderFile.isDirectory()) {
			throw new MojoExecutionException("folder: " + folder + " is not a folder");
		}

		// find out the desired file name
		String folderName = folderFile.getName();

		// this assumes that the folderName is artifactId-version
		String noClassifierName = null;
		// Keeps the name up to the last dash, so "aperture-1.0" gives "aperture" and "my-lib-1.0"
		// gives "my-lib". A name without a dash is kept whole.
		int dashIndex = folderName.lastIndexOf("-");
		if (dashIndex == -1) {
			noClassifierName = folderName;
		} else {
			noClassifierName = folderName.substring(0, dashIndex);
		}

		// zip the directory as desired and attach it to the maven build.
		String zipFileName = outputFolder + "/" + noClassifierName + "-eclipse.zip";
		File zipFile = new File(zipFileName);
		zipFile.delete();

		try {
			createZipFile(zipFileName, folderFile, noClassifierName + "-eclipse");
		} catch (Exception e) {
			throw new MojoExecutionException("couldn't create a zip file", e);
		}

		// Attached with type "zip" and classifier "eclipse".
		projectHelper.attachArtifact(project, "zip", "eclipse", zipFile);
	}

	private void createZipFile(String zipFileName, File folderFile, String parentPath)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(zipFileName);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

		try {
			addFolder(zos, folderFile, parentPath + "/");
		} finally {
			// Closing writes the zip's central directory. Without it the archive is unreadable.
			// It is closed on the error path too, so the file isn't left open.
			zos.close();
		}
	}

	private void addFolder(ZipOutputStream zos, File folderFile, String path) throws IOException {
		String[] children = folderFile.list();
		for (String child : children) {
			File childFile = new File(folderFile, child);
			if (childFile.isDirectory()) {
				// Subfolders recurse with their name and "/" appended to the path. Empty folders
				// add no entries, and anything that is neither a file nor a folder is skipped.
				addFolder(zos, childFile, path + child + "/");
			} else if (childFile.isFile()) {
				addFile(zos, childFile, path);
			}
		}
	}

	private void addFile(ZipOutputStream zos, File childFile, String parentFolderName)
			throws IOException {

		if (!childFile.getName().endsWith(".jar")) {
			putEntry(zos, childFile, parentFolderName, childFile.getName());
		} else {
			// The jar is opened only to read its manifest and is closed before copying. putEntry
			// copies the file bytes unchanged, so only the entry name changes.
			JarFile jarFile = new JarFile(childFile);

			//Read jar file to test if it is a bundle with a specific version.
			Manifest manifest;
			try {
				manifest = jarFile.getManifest();
			} finally {
				jarFile.close();
			}
			Attributes attrs = manifest == null ? null : manifest.getMainAttributes();
			String symbolicName = attrs == null ? null : attrs.getValue("Bundle-SymbolicName");
			
			// A jar with no manifest or no Bundle-SymbolicName keeps its own file name.
			if (symbolicName == null) {
				putEntry(zos, childFile, parentFolderName, childFile.getName());
			} else {
				String version = attrs.getValue("Bundle-Version");
				if (version != null) {
					// For example, symbolic name "org.foo" and version "1.2.0" give
					// "org.foo_1.2.0.jar".
					putEntry(zos, childFile, parentFolderName, symbolicName + "_" + version + ".jar");
				} else {
					putEntry(zos, childFile, parentFolderName, symbolicName + ".jar");
				}
			}
		}
	}

	private void putEntry(ZipOutputStream zos, File childFile, String parentFolderName, String fileName)
			throws IOException {
		ZipEntry entry = new ZipEntry(parentFolderName + fileName);
		zos.putNextEntry(entry);
		InputStream in = new BufferedInputStream(new FileInputStream(childFile));
		try {
			writeStream(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}
	
	private void writeStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int bytesRead = 0;

		// read may return fewer than 4096 bytes, so only bytesRead bytes are written.
		while ((bytesRead = in.read(buf)) != -1) {
			out.write(buf, 0, bytesRead);
		}
	}

}
