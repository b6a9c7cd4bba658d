package com.valbeza.runtime;

/**
 * Installs and removes Windows services with Windows' own service control program, sc.<br><br>
 *
 */
public class WindowsServices
{
   private static final String ServiceControlCommand = "sc";

   /**
    * Installs the executable as the service serviceName. With autoStart the service starts with
    * Windows, and is started now; else it starts on demand. Returns true if sc create ran.
    */
   public boolean installService( String serviceName, String displayName, String executable, boolean autoStart )
   {
      String startType = "demand";
      if (autoStart)
      {
         startType = "auto";
      }
      // sc wants each option's name, ending in '=', and its value as two arguments.
      boolean ok = runServiceCommand( new String[] { ServiceControlCommand, "create", serviceName,
                                                     "binPath=", executable,
                                                     "DisplayName=", displayName,
                                                     "start=", startType } );
      if (ok && autoStart)
      {
         // The start result does not change the return value; a failed start shows only through
         // the error remembered by runServiceCommand.
         runServiceCommand( new String[] { ServiceControlCommand, "start", serviceName } );
      }
      return ok;
   }

   /**
    * Stops the service and removes it. Windows removes a service that is still stopping once it
    * has stopped.
    */
   public void removeService( String serviceExe, String serviceName )
   {
      WindowsUtils.log( "removing service " + serviceName + " run by " + serviceExe );
      // runServiceCommand catches its own failures, so a failed stop, for instance of a service
      // that is not running, does not keep delete from being tried.
      runServiceCommand( new String[] { ServiceControlCommand, "stop", serviceName } );
      runServiceCommand( new String[] { ServiceControlCommand, "delete", serviceName } );
   }

   ///////////////////////////////////////////////////////////////////////////
   //
   // Private worker methods
   //
   ///////////////////////////////////////////////////////////////////////////
   private final boolean runServiceCommand( String[] command )
   {
      // True means only that runCommand returned without throwing.
      boolean ok = true;
      try
      {
         WindowsUtils.runCommand( command );
      }
      catch (Exception e)
      {
         ok = false;
         // Every caller passes sc, the verb and the service name first, so command[1] and
         // command[2] name the action and the service in the message.
         WindowsUtils.rememberError( "Unable to " + command[1] + " service " + command[2], e );
      }
      return ok;
   }
}
