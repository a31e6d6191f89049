/*
 * Supplies installer behaviour through dependency injection, with its logs, system state and
 * standalone provider injected. Interactive prompting with settings builds a console and hands off
 * to InstallPrompts. The non-interactive path hands off to InstallNonInteractive, option
 * definitions come from InstallOptions for the chosen install type, and validation goes to
 * ValidateOptions. Each call builds its helpers anew, so the injected fields are the only state
 * shared between calls.
 */
package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.api.InstallationProvider;
import oracle.dbtools.installer.plugin.StandaloneProvider;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Plugin for prompts for installing.
 */
@Provides
@Priority(1_000)
public class Install implements InstallationProvider {

  private final Log log;
  private final CommandLineLog commandLineLog;
  private final SystemState system;
  private final StandaloneProvider standaloneProvider;

  @Inject
  Install(final Log log,final CommandLineLog commandLineLog,final SystemState system,final StandaloneProvider standaloneProvider) {
    this.log = log;
    this.commandLineLog = commandLineLog;
    this.system = system;
    this.standaloneProvider = standaloneProvider;
  }

  @Override
  public Map<String, String> prompts(final InstallType installType,
    final Map<String, String> cmdOptions)
    throws Exception {
    // This overload prompts for nothing, so interactive answers come only from the overload that
    // also takes settings.
    return Maps.empty();
  }


  @Override
  public Map<String, String> prompts(final InstallType installType,
    final Map<String, String> cmdOptions, final Map<String, ConfigurationSetting> settings)
    throws Exception {
	 // A fresh console is made on each call from the shared Secrets instance and the system
	 // console, so none is kept between calls.
	 final CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
    final InstallPrompts prompts =
      InstallPrompts
        .builder(console, commandLineLog, standaloneProvider)
        .defaultValues(cmdOptions)
        .settings(settings)
        .installType(installType)
        .build();

    return prompts.installerPrompts();
  }
  @Override
  public Map<String, String> nonInteractive(final InstallType installType,
    final Map<String, String> cmdOptions)
    throws Exception {
	    final CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());    
	    final InstallNonInteractive silentProcess = 
    InstallNonInteractive
    .builder(console, commandLineLog)
    .cmdOptions(cmdOptions)
    .installType(installType)
    .build();
    return silentProcess.installerNonInteractive();
  }

  @Override
  public void getCommandLineOptions(final InstallType installType, final CommandLineInterface.Definition definition) {
	  final InstallOptions install =
			    InstallOptions
			    .builder(installType)
			    .build();
	  // A type InstallOptions does not handle falls to its empty default branch and leaves the
	  // definition unchanged.
	  install.getOptions(definition);
  }

  @Override
  public Set<String> getOptions() {
    // The full set is returned whatever the install type, although each type registers only a
    // subset of these names.
    return InstallOptions.OPTIONS;
  }

  @Override
  public boolean validOptions(Map<String, String> cmdLineOptions)
    throws Exception {

    // An empty option map counts as valid without building a validator; otherwise ValidateOptions,
    // logging through commandLineLog, decides.
    if (cmdLineOptions.isEmpty()) {
      return true;
    }

    final ValidateOptions validateOptions = ValidateOptions.builder(commandLineLog).options(cmdLineOptions).build();
    return validateOptions.isValidOptions();
  }

}
