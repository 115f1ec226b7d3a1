import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.PatternSyntaxException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindReplaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Run the tool as the command line does and return what it prints */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			FindReplace.main(args);
		} finally {
			// Restored in finally, so a test that expects main to throw still gets the real stdout
			// back.
			System.setOut(out);
		}
		return buf.toString();
	}

	private File file(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static String lines(String... lines) {
		return String.join(System.lineSeparator(), lines) + System.lineSeparator();
	}

	@Test
	public void usageWithNoArgumentsOrHelp() {
		assertTrue(run().contains("Usage:  java -jar FindReplace.jar"));
		assertEquals(run(), run("-help"));
	}

	@Test
	public void version() {
		assertEquals(lines("Version: 1.0.3"), run("-version"));
	}

	@Test
	public void findLiteral() throws IOException {
		File f = file("notes.txt", "one foo\ntwo\nfoo three\n");
		assertEquals(lines(f + ": one foo", f + ": foo three"), run("-find", "foo", f.getPath()));
		assertEquals("one foo\ntwo\nfoo three\n", read(f));
	}

	@Test
	public void findRegex() throws IOException {
		File f = file("a.txt", "x1\ny\nx22\n");
		assertEquals(lines(f + ": x22"), run("-findRegex", "x\\d\\d", f.getPath()));
	}

	@Test
	public void replaceRegexWithGroups() throws IOException {
		File f = file("a.txt", "key=value\nother\n");
		assertEquals(lines(f + " << key=value", f + " >> value:key"),
				run("-replaceRegex", "(\\w+)=(\\w+)", "$2:$1", f.getPath()));
		// A rewritten file ends its lines with the platform separator, even though it was written
		// with "\n".
		assertEquals(lines("value:key", "other"), read(f));
	}

	@Test
	public void replaceEveryOccurrenceAndChain() throws IOException {
		File f = file("a.txt", "foo foo\na c\n");
		run("-replace", "foo", "X", "-replace", "a", "b", "-replace", "c", "d", f.getPath());
		assertEquals(lines("X X", "b d"), read(f));
		// Chained replaces must leave no extra file beside the edited one.
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void recursiveGlobs() throws IOException {
		File a = file("a.txt", "foo\n");
		File b = file("sub/b.txt", "foo\n");
		file("c.md", "foo\n");
		tmp.newFolder("locked").setReadable(false, false); // skipped where it cannot be listed
		String out = run("-r", tmp.getRoot().getPath(), "-find", "foo", "*.txt");
		assertTrue(out.contains(a + ": foo"));
		assertTrue(out.contains(b + ": foo"));
		// Only the two .txt hits are printed, so c.md is ignored and the unreadable folder does
		// not stop the walk.
		assertEquals(2, out.split("\n").length);
	}

	@Test
	public void fileMatchingTwoGlobsIsReplacedOnce() throws IOException {
		File g = file("g.txt", "foo\n");
		// Both globs match g.txt, so "foobar" rather than "foobarbar" shows the file was edited
		// once.
		String out = run("-r", tmp.getRoot().getPath(), "-replace", "foo", "foobar", "*.txt", "g*");
		assertEquals(lines("foobar"), read(g));
		assertEquals(lines(g + " << foo", g + " >> foobar"), out);
	}

	@Test
	public void fakeLeavesFileUnchanged() throws IOException {
		File f = file("a.txt", "foo\n");
		assertEquals(lines(f + " << foo", f + " >> bar"), run("-fake", "-replace", "foo", "bar", f.getPath()));
		assertEquals("foo\n", read(f));
	}

	@Test
	public void outputSwitches() throws IOException {
		File f = file("a.txt", "foo\n");
		File g = file("b.txt", "bar\n");
		String dir = tmp.getRoot().getPath();
		assertEquals("", run("-quiet", "-find", "foo", f.getPath()));
		assertEquals(lines(f.getPath()), run("-onlyfiles", "-find", "foo", f.getPath(), g.getPath()));
		// With -showfiles, every searched file is listed, matched or not, even when -quiet hides
		// the hits.
		String out = run("-r", dir, "-showfiles", "-quiet", "-find", "foo", "*.txt");
		assertTrue(out.contains(f.getPath()) && out.contains(g.getPath()));
		assertEquals(lines("# Find literal: foo", "# File: " + f, f + ": foo"), run("-showargs", "-find", "foo", f.getPath()));
	}

	@Test
	public void multiLine() throws IOException {
		File f = file("a.txt", "\naaaaaaaaaa x aaaaaaaaaa\nbegin\nmid\nend\n");
		String out = run("-m", "-replaceRegex", "a+", "b", "-replaceRegex", "(begin)\\s+(mid)", "$2 $1", f.getPath());
		// Each match is reported on its own, even two on one line, and a match that spans lines is
		// printed with the platform separator inside it.
		assertEquals(lines(f + " << aaaaaaaaaa", f + " >> b", f + " << aaaaaaaaaa", f + " >> b",
				f + " << begin" + System.lineSeparator() + "mid", f + " >> mid begin"), out);
		assertEquals(lines("", "b x b", "mid begin", "end"), read(f));
	}

	@Test
	public void exceptInBothModes() throws IOException {
		File f = file("a.txt", "foo1 fooX foo2\n");
		run("-replaceRegex", "foo.", "bar", "-except", "fooX", f.getPath());
		assertEquals(lines("bar fooX bar"), read(f));
		File m = file("m.txt", "foo1 fooX foo2\n");
		run("-m", "-replaceRegex", "foo.", "bar", "-except", "fooX", m.getPath());
		assertEquals(lines("bar fooX bar"), read(m));
		File g = file("g.txt", "foo bar\nfoo baz\n");
		assertEquals(lines(g + ": foo baz"), run("-find", "foo", "-except", "bar", g.getPath()));
		File c = file("c.txt", "a b a c\n");
		// The greedy match "a b a c" contains the except text, yet "a c" is still reported, so an
		// excepted match does not end the search.
		assertEquals(lines(c + ": a c"), run("-m", "-findRegex", "a.*c", "-except", "b", c.getPath()));
	}

	@Test
	public void exceptedLastMatchStillCountsFile() throws IOException {
		File f = file("a.txt", "foo1\nfooX\n");
		// The last match is excepted, but the file is still listed because the earlier "foo1"
		// matched.
		assertEquals(lines(f.getPath()), run("-m", "-onlyfiles", "-findRegex", "foo.", "-except", "X", f.getPath()));
	}

	private static boolean glob(String glob, String name) {
		return FindReplace.globToRegexPattern(glob).matcher(name).matches();
	}

	@Test
	public void globToRegexPattern() {
		// The star spans dots, but the whole name must match.
		assertTrue(glob("*.txt", "a.b.txt"));
		assertFalse(glob("*.txt", "a.txt.md"));
		assertTrue(glob("a?c", "abc"));
		assertFalse(glob("a?c", "ac"));
		assertTrue(glob("[ab]x", "bx"));
		assertFalse(glob("[ab]x", "cx"));
		assertTrue(glob("[a-c]", "b"));
		assertTrue(glob("[!ab]x", "cx"));
		assertFalse(glob("[!ab]x", "ax"));
		assertTrue(glob("f.{txt,md}", "f.md"));
		assertFalse(glob("f.{txt,md}", "f.mdx"));
		// A backslash makes a glob symbol literal, while one before an ordinary character stays a
		// literal backslash.
		assertTrue(glob("\\*\\?.txt", "*?.txt"));
		assertFalse(glob("\\*.txt", "a.txt"));
		assertTrue(glob("a\\b", "a\\b"));
		// An unclosed bracket or brace fails when the pattern is compiled.
		assertThrows(PatternSyntaxException.class, () -> FindReplace.globToRegexPattern("[ab"));
		assertThrows(PatternSyntaxException.class, () -> FindReplace.globToRegexPattern("{a,b"));
	}

	@Test
	public void argumentErrors() {
		// An except given before any find or replace is rejected.
		assertThrows(IllegalStateException.class, () -> run("-except", "x", "-find", "y"));
		assertThrows(IllegalArgumentException.class, () -> run("-find"));
		assertThrows(IllegalArgumentException.class, () -> run("-replace", "a"));
		assertThrows(IllegalArgumentException.class, () -> run("-r"));
		assertThrows(IllegalArgumentException.class, () -> run("-nope"));
	}
}
