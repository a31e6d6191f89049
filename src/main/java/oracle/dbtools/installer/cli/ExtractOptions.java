/*
 * Declares the command-line options for an extract step. getOptions adds an interactive flag,
 * which also answers to the short alias "i", and a script-folder option that takes a folder
 * argument to a caller-supplied Definition and returns it for chaining. OPTIONS holds those three
 * names as an immutable set.
 */
package oracle.dbtools.installer.cli;

import static oracle.dbtools.cmdline.OptionArguments.FOLDER;
import static oracle.dbtools.common.immutables.Immutables.sets;
import static oracle.dbtools.common.util.Iterables.iterable;
import static oracle.dbtools.installer.cli.InstallCommandLineMessages.from;

import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.Option;

public class ExtractOptions {

  private ExtractOptions() {
  }

  public static Definition getOptions(final Definition definition) {
    // The interactive flag takes no argument type, so it acts as a switch, while the script folder
    // is parsed as a FOLDER value.
    definition.option(Option.builder(INTERACTIVE_OPTION, from("DESCRIP_INTERACTIVE_OPTION")).abbrev(GLOBAL_INTERACTIVE_OPTION))
    .option(Option.builder(SCRIPT_FOLDER_OPTION, from("DESCRIP_SCRIPT_FOLDER"), FOLDER));

    return definition;
  }

  public static final String GLOBAL_INTERACTIVE_OPTION = "i";
  public static final String INTERACTIVE_OPTION = "interactive";
  public static final String SCRIPT_FOLDER_OPTION = "script-folder";

  public static final Set<String> OPTIONS = sets()
    .<String>builder()
    .add(
      iterable(
        GLOBAL_INTERACTIVE_OPTION,
        INTERACTIVE_OPTION,
        SCRIPT_FOLDER_OPTION))
    .build();
}
