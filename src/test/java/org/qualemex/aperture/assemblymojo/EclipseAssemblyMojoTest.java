/*
 * Checks that EclipseAssemblyMojo turns a version-suffixed folder into an Eclipse-style zip,
 * renames plugin jars from their bundle manifest headers, and attaches the zip to the project. It
 * also checks that the mojo rejects a missing folder or a plain file. Each mojo gets its private
 * fields written by reflection. The temporary root serves as the output folder, and a mocked
 * helper records the attach call.
 */
package org.qualemex.aperture.assemblymojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EclipseAssemblyMojoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MavenProject project = new MavenProject();

	private MavenProjectHelper helper = mock(MavenProjectHelper.class);

	/**
	 * The output folder is the temporary root, so the zip appears next to the input folder.
	 */
	private EclipseAssemblyMojo mojo(File folder) throws Exception {
		EclipseAssemblyMojo mojo = new EclipseAssemblyMojo();
		set(mojo, "folder", folder.getPath());
		set(mojo, "outputFolder", tmp.getRoot().getPath());
		set(mojo, "projectHelper", helper);
		set(mojo, "project", project);
		return mojo;
	}

	/**
	 * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
	 * would throw NoSuchFieldException.
	 */
	private void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * Writes a jar with no entries. A null symbolic name means no manifest at all, and a null
	 * version leaves out only Bundle-Version.
	 */
	private void jar(File file, String symbolicName, String version) throws Exception {
		OutputStream out = new FileOutputStream(file);
		if (symbolicName != null) {
			Manifest manifest = new Manifest();
			Attributes attrs = manifest.getMainAttributes();
			attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			attrs.putValue("Bundle-SymbolicName", symbolicName);
			if (version != null) {
				attrs.putValue("Bundle-Version", version);
			}
			out = new JarOutputStream(out, manifest);
		} else {
			out = new JarOutputStream(out);
		}
		// Closing the JarOutputStream also closes the FileOutputStream it wraps.
		out.close();
	}

	@Test
	public void zipsFolderInEclipseStyleAndAttachesIt() throws Exception {
		File folder = tmp.newFolder("my-app-1.0");
		new File(folder, "notes.txt").createNewFile();
		File plugins = new File(folder, "plugins");
		plugins.mkdir();
		// The three jars cover a name with a version, a name without a version, and no manifest.
		jar(new File(plugins, "a.jar"), "org.foo", "1.2.0");
		jar(new File(plugins, "b.jar"), "org.bar", null);
		jar(new File(plugins, "plain.jar"), null, null);

		mojo(folder).execute();

		// Folder "my-app-1.0" is expected to give "my-app-eclipse.zip", with "-1.0" replaced by
		// "-eclipse".
		File zip = new File(tmp.getRoot(), "my-app-eclipse.zip");
		ZipFile zipFile = new ZipFile(zip);
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(zipFile.entries())) {
			names.add(entry.getName());
		}
		zipFile.close();
		// Sorted because the order of zip entries is not part of the contract.
		Collections.sort(names);
		// org.foo with 1.2.0 becomes org.foo_1.2.0.jar, and org.bar becomes org.bar.jar. plain.jar
		// keeps its file name.
		assertEquals("[my-app-eclipse/notes.txt, my-app-eclipse/plugins/org.bar.jar, "
				+ "my-app-eclipse/plugins/org.foo_1.2.0.jar, my-app-eclipse/plugins/plain.jar]",
				names.toString());
		verify(helper).attachArtifact(project, "zip", "eclipse", zip);
	}

	@Test
	public void failsOnMissingFolderOrPlainFile() throws Exception {
		File[] bad = { new File(tmp.getRoot(), "missing-1.0"), tmp.newFile("file-1.0") };
		for (File folder : bad) {
			try {
				mojo(folder).execute();
				// fail throws AssertionError, which the MojoExecutionException catch does not
				// swallow.
				fail(folder + " was accepted");
			} catch (MojoExecutionException expected) {
			}
		}
	}
}
