import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A tool to do find/replace on folders of files
 */
public class FindReplace {

	public static final String VERSION = "1.0.3";

	/**
	 * Joins lines in multi-line mode, so multi-line patterns must match this separator.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/** GLOB file expressions to match against */
	public ArrayList<Pattern> fileRegexs = new ArrayList<Pattern>();
	/** Things to find and optionally replace */
	public ArrayList<Find> finds = new ArrayList<Find>();
	/** print files when matched */
	public boolean printFiles = false;
	/** print matching files only */
	public boolean onlyFiles = false;
	/** print matching lines */
	public boolean printLines = true;
	/** If true, replace across line breaks and not just within a line */
	public boolean multiLine = false;
	/** If true, do a fake run and don't actually replace anything */
	public boolean fake = false;
	/** Base directory where patterns are searched against */
	public String baseDir;

	/**
	 * A thing to find; excepts is null when none were given.
	 */
	public static class Find {
		Pattern pattern;
		/** If any of these regexps match the found text, assume not a match */
		List<Pattern> excepts;
	}

	/**
	 * replacement uses Matcher.appendReplacement syntax.
	 */
	public static class Replacement extends Find {
		String replacement;
	}

	/**
	 * Replace items in all files matching regex(es)
	 * @param dir The base directory in which to search
	 * @param recursive Whether recursive versus just files in the dir
	 * @throws IOException 
	 */
	public void findReplace(File dir, boolean recursive) throws IOException {
		if (!dir.exists()) {
			throw new IOException("Directory doesn't exist: " +dir);
		}
		if (!dir.isDirectory()) {
			throw new IOException("Not a directory: "+dir);
		}
		File[] items = dir.listFiles();
		// listFiles returns null when the directory cannot be read.
		if (items == null) { // cannot be read: say so and go on with the rest
			System.err.println("Cannot list directory: "+dir);
			return;
		}
		for (int i=0; i<items.length; i++) {
			if (items[i].isFile()) {
				for (Pattern p : fileRegexs) {
					if (p.matcher(items[i].getName()).matches()) {
						if (printFiles) {
							System.out.println(items[i]);
						}
						findReplace(items[i]);
						// Process a file once however many globs match it.
						break; // once, whatever number of patterns match
					}
				}
			} else if (items[i].isDirectory()) {
				if (recursive) {
					findReplace(items[i], recursive);
				}
			} else {
				// Anything neither file nor directory stops the whole walk.
				throw new IOException("Unknown node type: "+dir);
			}
		}
	}

	public void findReplace(File f) throws FileNotFoundException, IOException {
		if (multiLine) {
			findReplaceMultiline(f);
		} else {
			findReplaceByLine(f);
		}
	}

	/**
	 * Do find/replace on a file line by line
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private void findReplaceByLine(File f) throws FileNotFoundException, IOException {
		boolean matched = false; // whether any match was found
		boolean replaced = false; // whether any matches were replaced
		// Read in the file
		ArrayList<String> lines = new ArrayList<String>(); // aka file
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			String line;
			while (null != (line = br.readLine())) {
				String outLine = line;
				// Each find works on the output of the finds before it on the same line, so their
				// order matters.
				for (Find find : finds) { // try to find/replace
					String found = findReplace(f, find, outLine);
					if (found != null) {
						matched = true;
						if (find instanceof Replacement) {
							replaced = true; // at least one
							outLine = found;
							if (printLines) {
								System.out.println(f + " << " + line);
								System.out.println(f + " >> " + outLine);
							}
						} else if (printLines) {
							System.out.println(f+": "+outLine);
						}
					}
				}
				// Every line is kept so the file can be rewritten whole, even when only some lines
				// changed.
				lines.add(outLine);
			}
		} finally {
			br.close();
		}
		// Printed even in fake mode, since this only reports.
		if (matched && onlyFiles) {
			System.out.println(f);
		}
		if (replaced && !fake) {
			// Write out the file
			File tmp = new File(f.getPath()+".tmp");
			BufferedWriter bw = new BufferedWriter(new FileWriter(tmp));
			try {
				for (String s : lines) {
					// newLine writes the platform separator, so line endings become platform ones
					// and the last line always gets a terminator.
					bw.write(s); bw.newLine();
				}
			} finally {
				bw.close();
			}
			// The original is deleted only after the temporary copy is fully written and closed.
			f.delete();
			tmp.renameTo(f);
		}
	}

	/**
	 * Do find/replace on a file as a whole, joining its lines with line
	 * separators so that matches can be done
	 * across lines 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private void findReplaceMultiline(File f) throws FileNotFoundException, IOException {
		boolean matched = false; // whether any match was found
		boolean replaced = false; // whether any matches were replaced
		String fileOut = "";
		// Read in the file
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			String line;
			StringBuffer sb = new StringBuffer();
			while (null != (line = br.readLine())) {
				sb.append(line);
				// The last line also gets a separator, so a pattern can rely on every line ending
				// with one.
				sb.append(LINE_SEPARATOR);
			}
			fileOut = sb.toString(); 
			for (Find find : finds) { // try to find/replace
				String found = findReplace(f, find, fileOut);
				if (found != null) {
					matched = true;
					if (find instanceof Replacement) {
						replaced = true; // at least one
					}
					// For a plain find the returned text equals the input, so assigning it is
					// harmless.
					fileOut = found;
				}
			}			
		} finally {
			br.close();
		}
		if (matched && onlyFiles) {
			System.out.println(f);
		}
		if (replaced && !fake) {
			// Write out the file
			File tmp = new File(f.getPath()+".tmp");
			BufferedWriter bw = new BufferedWriter(new FileWriter(tmp));
			try {
				bw.write(fileOut);
			} finally {
				bw.close();
			}
			f.delete();
			tmp.renameTo(f);
		}
	}

	/**
	 * Do one find/replace on a text, passing over the matches that one of its excepts matches
	 * (in multi-line mode, printing each match)
	 * @return The text after replacement, or null if no match was found
	 */
	private String findReplace(File f, Find find, String text) {
		boolean found = false; // whether any match was found
		Matcher mRead = find.pattern.matcher(text);
		int base = 0; // where the text that mRead reads starts
		int copied = 0; // the text before this is in sbw
		StringBuffer sbw = new StringBuffer();
		while (mRead.find()) {
			boolean matched = true;
			if (find.excepts != null) {
				String x = mRead.group();
				for (Pattern pat : find.excepts) {
					if (pat.matcher(x).find()) {
						// region() resets where appends copy from to the start of mRead's text, so start that at copied
						int next = base + mRead.start()+1;
						// The view starts at copied, the first character of text not yet in sbw,
						// so later appends neither repeat nor drop text. Example: copied 3 and an
						// excepted match starting at 4 give next 5, a view of text from 3, and a
						// region starting at 2.
						mRead = find.pattern.matcher(CharBuffer.wrap(text, copied, text.length()));
						base = copied;
						mRead.region(next-base, mRead.regionEnd());
						matched = false;
						break;
					}
				}
			}
			if (!matched) {
				continue;
			}
			found = true;
			String group = mRead.group();
			if (find instanceof Replacement) {
				Replacement replace = (Replacement)find;
				// appendReplacement first copies text from copied up to the match start, so the
				// replacement begins that far past sbw's end. Example: sbw length 10, copied 20
				// and a match at 25 give 15.
				int at = sbw.length() + base + mRead.start() - copied; // where the replacement goes in sbw
				mRead.appendReplacement(sbw, replace.replacement);
				// mRead's offsets are relative to its view, so base turns the match end back into
				// an offset in text.
				copied = base + mRead.end();
				if (printLines && multiLine) {
					System.out.println(f+" << "+group);
					System.out.println(f+" >> "+sbw.substring(at));
				}
			} else if (printLines && multiLine) {
				System.out.println(f+": "+mRead.group());
			}
		}
		// The view always ends at text's end, so this copies everything after the last accepted
		// replacement.
		mRead.appendTail(sbw);
		// Matches that were all rejected by excepts count as no match.
		return found ? sbw.toString() : null;
	}

	/**
	 * Convert a GLOB pattern to a regular expression
	 * @param p The GLOB pattern
	 * @return The regex version of the pattern
	 */
	public static Pattern globToRegexPattern(String p) throws PatternSyntaxException {
		// Glob functions:
		//   \[]{}?*
		// At the top-level of an expression, everything needs escaping.
		// [] only has a special meaning within a square bracket expression.
		//  - needs to be escaped to not be interpreted as a range specification when...
		//      it is not the first or last character within a square bracket expression.
		// {} needs to be interpreted only within an {}, need to otherwise interpret {} as a literal and quote it.
		// A pathological case would be [ ... { ... ] ... } ...
		//    Honestly don't care to deal with this right now :)
		LinkedList<String> context = new LinkedList<String>();
		// Bottom-of-stack marker for top level, so peek never returns null.
		context.addFirst("--");
		int pos = 0;
		int len = p.length();
		StringBuilder sb = new StringBuilder();
		while (pos < len) {
			char c = p.charAt(pos++);
			if (c == '\\') {
				// A trailing backslash becomes a literal backslash.
				if (p.length() == pos) {
					sb.append(Pattern.quote("\\"));
				} else {
					// Per POSIX, I think one may escape any character
					// For GLOB functions, escaping is just an alternative to quoting.
					// That is, inside and outside [] or {}. Only the expressions that have special meaning within
					// certain expressions (all of those use [] delimiters) really apply.
					char g = p.charAt(pos);
					String gs = g+"";
					// An escape consumes the next character only if it is special in the current
					// context; otherwise the backslash itself is literal and the next character is
					// handled normally.
					if ("--".equals(context.peek()) && "\\[]{}?*".contains(gs)
						 || "[]".equals(context.peek()) && "\\[]{}?*!-".contains(gs)  // ! and - aren't included above, so add now as they have additional escaping needs.
						 || "{}".equals(context.peek()) && "\\[]{}?*,".contains(gs)) {
						pos++;
						sb.append(Pattern.quote(gs));
					} else {
						sb.append(Pattern.quote("\\"));
					}
				}
			} else if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else if (c == '[') {
				sb.append('[');
				context.addFirst("[]");
				// A leading ! negates the class, as ^ does in a regex.
				if (pos < len && p.charAt(pos) == '!') {
					pos++; sb.append('^');
				}
			} else if (c == ']' && "[]".equals(context.peek())) {
				sb.append(']');
				context.removeFirst();
			} else if (c == '-' && "[]".equals(context.peek())) {
				// This would not be special (i.e. of special meaning in a regexp) unless inside a [] so...
				sb.append('-');
			} else if (c == '{') {
				// Each alternative gets its own group, so "{java,txt}" becomes
				// "(?:(?:java)|(?:txt))".
				sb.append("(?:(?:");
				context.addFirst("{}");
			} else if (c == '}' && "{}".equals(context.peek())) {
				sb.append("))");
				context.removeFirst();
			} else if (c == ',' && "{}".equals(context.peek())) {
				sb.append(")|(?:");
			} else {
				// Everything else, including ] or } outside their context, matches literally.
				sb.append(Pattern.quote(c+""));
			}
		}
		// Only the innermost unclosed bracket or brace is reported.
		if ("[]".equals(context.peek())) {
			throw new PatternSyntaxException("Cannot find matching closing square bracket ] in GLOB expression", p, -1);
		} else if ("{}".equals(context.peek())) {
			throw new PatternSyntaxException("Cannot find matching closing curly brace } in GLOB expression", p, -1);
		}
		return Pattern.compile(sb.toString());
	}
	
	public static void main(String[] args) {

		if (args.length == 0) {
			printUsage();
			return;
		}
		FindReplace tool = new FindReplace();

		ArrayList<File> files = new ArrayList<File>();
		String baseDir = ".";
		boolean recursive = false;
		boolean showArgs = false;
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-r")) {
				i++; 
				if (i < args.length) {
					baseDir = args[i];
					recursive = true;
					if (showArgs) {
						System.out.println("# Recursive base directory: "+baseDir);
					}
				} else {
					throw new IllegalArgumentException("Missing base directory argument");
				}
			} else if (args[i].equals("-showargs")) {
				// Show arguments as they are parsed
				showArgs = true;
			} else if (args[i].equals("-showfiles")) {
				// All files printed regardless of match or not
				tool.printFiles = true;
				if (showArgs) {
					System.out.println("# Show all files");
				}
			} else if (args[i].equals("-onlyfiles")) {
				// Only print files with a match
				tool.printLines = false;
				tool.onlyFiles = true;
				if (showArgs) {
					System.out.println("# Show only files");
				}
			} else if (args[i].equals("-fake")) {
				// Do a fake run -- don't replace
				tool.fake = true;
				if (showArgs) {
					System.out.println("# Fake replacement");
				}
			} else if (args[i].equals("-quiet")) {
				tool.printLines = false;
				if (showArgs) {
					System.out.println("# Quiet");
				}
			} else if (args[i].equals("-m")) {
				tool.multiLine = true;
				if (showArgs) {
					System.out.println("# Multi-line mode");
				}
			} else if (args[i].equals("-h") || args[i].equals("-help")) {
				printUsage();
				return;
			} else if (args[i].equals("-version")) {
				System.out.println("Version: "+VERSION);
				return;
			} else if (args[i].equals("-find")) {
				i++; 
				if (i < args.length) {
					Find find = new Find();
					// The .* on both sides makes the match span the whole line holding the
					// literal, since . stops at line breaks, so excepts are tested against that
					// whole line.
					find.pattern = Pattern.compile(".*"+Pattern.quote(args[i])+".*");
					tool.finds.add(find);
					if (showArgs) {
						System.out.println("# Find literal: "+args[i]);
					}
				} else {
					throw new IllegalArgumentException("Missing find literal");
				}
			} else if (args[i].equals("-findRegex")) {
				i++; 
				if (i < args.length) {
					Find find = new Find();
					find.pattern = Pattern.compile(args[i]);
					tool.finds.add(find);
					if (showArgs) {
						System.out.println("# Find regex: "+args[i]);
					}
				} else {
					throw new IllegalArgumentException("Missing find regex");
				}
			} else if (args[i].equals("-except")) {
				// An except attaches to the most recent find or replace, so argument order
				// matters.
				if (tool.finds.size() == 0) {
					throw new IllegalStateException("Exception before find/replace");
				}
				i++; 
				if (i < args.length) {
					Find find = tool.finds.get(tool.finds.size()-1); // last one
					if (find.excepts == null) {
						find.excepts = new ArrayList<Pattern>();
					}
					find.excepts.add(Pattern.compile(args[i]));
					if (showArgs) {
						System.out.println("# Except regex: "+args[i]);
					}
				} else {
					throw new IllegalArgumentException("Missing except regex");
				}
			} else if (args[i].equals("-replace")) {
				i++; 
				if (i >= args.length) {
					throw new IllegalArgumentException("Missing replacement literal");
				}
				String literal = args[i];
				i++; 
				if (i >= args.length) {
					throw new IllegalArgumentException("Missing replacement value");
				}
				String value = args[i];
				Replacement replace = new Replacement();
				// Both sides are quoted so that regex characters in the literal and $ or \ in the
				// value are taken as plain text.
				replace.pattern = Pattern.compile(Pattern.quote(literal));
				replace.replacement = Matcher.quoteReplacement(value);
				tool.finds.add(replace);
				if (showArgs) {
					System.out.println("# Replace literal: "+literal+" replacement: "+value);
				}
			} else if (args[i].equals("-replaceRegex")) {
				i++; 
				if (i >= args.length) {
					throw new IllegalArgumentException("Missing replacement regex");
				}
				String regex = args[i];
				i++; 
				if (i >= args.length) {
					throw new IllegalArgumentException("Missing replacement group");
				}
				String group = args[i];
				Replacement replace = new Replacement();
				replace.pattern = Pattern.compile(regex);
				// Left unquoted so that $n group references in the value work.
				replace.replacement = group;
				tool.finds.add(replace);
				if (showArgs) {
					System.out.println("# Replace regex: "+regex+" replacementGroups: "+group);
				}
			} else if (args[i].startsWith("-")) {
				// Option -- not found above.
				throw new IllegalArgumentException("Unknown command-line option: "+args[i]);
			} else {
				// An existing path is processed directly; anything else becomes a glob matched
				// against file names only, not paths.
				File f = new File(args[i]);
				if (f.exists()) {
					files.add(f);
					if (showArgs) {
						System.out.println("# File: "+args[i]);
					}
				} else {
					tool.fileRegexs.add(globToRegexPattern(args[i]));
					if (showArgs) {
						System.out.println("# Glob: "+args[i]);
					}
				}
			}
		}
		try {
			for (File file : files) {
				tool.findReplace(file);
			}
			// The base directory is always walked after the named files, recursively only with -r;
			// without glob arguments nothing in it matches.
			tool.findReplace(new File(baseDir), recursive);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printUsage() {
		System.out.println("FindReplace v"+VERSION);
		System.out.println();
		System.out.println("Usage:  java -jar FindReplace.jar [-r dir]");
		System.out.println("                                  [-find literal]* [-findRegex regex]*");
		System.out.println("                                  [-replace literal replacement]* [-replaceRegex regex groupExp]*");
		System.out.println("                                  [file or globPattern ...]* ");
		System.out.println();
		System.out.println("Other options:");
		System.out.println("  [-h -help] Display usage information");
		System.out.println("  [-version] Display version information");
		System.out.println("  [-m] Multi-line mode");
		System.out.println("  [-showargs] Display command-line parsing information ");
		System.out.println("  [-showfiles] Display all files being searched");
		System.out.println("  [-onlyfiles] Only display files with matches");
		System.out.println("  [-fake] Fake replacement; don't actually replace anything");
		System.out.println("  [-quiet] Don't display replacement details");
		System.out.println("  [-except] Matching text must not match against this regexp (applies to last -find/replace only)");
	}
}
