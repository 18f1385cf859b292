/*
 * Turns argv into CommandLineArguments. Options are collected into a map keyed by the text after
 * the dash. A dash token followed by a non-dash token takes that token as its value; any other
 * dash token is stored as a flag with a null value. Required options are checked afterwards, and a
 * missing or empty one raises BadUsageException.
 */
package com.talrotro.agent.datastore.cli;

import java.util.HashMap;
import java.util.Map;

public class CommandLineParser {
    /**
     * The map is filled on each call and never cleared, so reusing one parser keeps the options
     * from earlier calls.
     */
    private Map<String, String> options = new HashMap<>();

    public CommandLineArguments parseCommandLine(String[] args){
        // Tokens that do not start with a dash and are not taken as a value are ignored.
        for(int i = 0; i < args.length; i++){
            if(args[i].charAt(0) == '-'){
                if(args[i].length() < 2){ //Form not in -arg format
                    throw new BadUsageException();
                }
                // For example, "-i /idx -u -v" gives i="/idx" with u and v as null flags. "-i -u"
                // stores i as a flag, which then fails the mandatory check.
                if(args.length-1 == i){ //CLI ends with arg, most likely v or u
                    options.put(args[i].substring(1), null);
                } else if(args[i + 1].charAt(0) == '-'){ //Peak the next element is also an arg, most likely v or u
                    options.put(args[i].substring(1), null);
                }else{
                    // The value is trimmed, and i++ skips the consumed token. A repeated option
                    // overwrites the earlier value.
                    options.put(args[i].substring(1), args[i + 1].trim());
                    i++;
                }
            }
        }
        // -i and -c are mandatory, while -l and -r are optional; -u and -v count only by being
        // present.
        return new CommandLineArguments(getArgumentValue("i", true),
                getArgumentValue("c", true),
                getArgumentValue("l", false),
                getArgumentValue("r", false),
                argumentExists("u"),
                argumentExists("v"));
    }

    private boolean argumentExists(String argument){
        return options.containsKey(argument);
    }

    private String getArgumentValue(String argument, boolean isMandatory){
        if(argumentExists(argument)){
            String argValue = options.get(argument);
            // When an option is mandatory, an empty value counts the same as an absent one.
            if(isMandatory && (argValue == null || argValue.length() == 0)){//If argument is mandatory but no value was provided
                throw new BadUsageException();
            }
            return argValue;
        }else {
            if(isMandatory) {//If argument is mandatory but don't exist
                throw new BadUsageException();
            }
            return null;
        }
    }

    public void printHelp(){
        System.out.println("usage: DataStoreAgentApplication -i <arg> -l <arg> [-u] [-v]\n" +
                "-i <arg>  Index directory\n" +
                "-c <arg>  Config directory (Log properties, Web Server config location)\n" +
                "-l <arg>  Log directory\n" +
                "-r <arg>  Run directory (PID file location)\n" +
                "-u        Update index (Default create)\n" +
                "-v        Verbose log (When no log properties found)");
    }

}
