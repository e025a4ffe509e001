/*
 * Receives print jobs over a socket using the LPR line protocol and stores them into a LocalJob.
 * The receive method reads one base command line, and BaseCmdFactory turns it into a Command whose
 * handle method runs on the same job and socket. A receive-job command acknowledges, then keeps
 * reading subcommands through its own factory until a control file and a data file have both been
 * announced. The control file is buffered in memory and parsed for job name and owner login, while
 * the data file is streamed straight into the job's storage. Each reply is a single status byte:
 * zero for acknowledge, one for error.
 */
package cz.obranix.embedded.core.spooler;

import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;

/**
 * LPR job receiver, this token is passed for PDL jobs received from clients.
 * Subclassed by more specific receivers to create final job.
 *
 * DATA: <a href="http://www.rfc-editor.org/rfc/rfc1179.txt">http://www.rfc-editor.org/rfc/rfc1179.txt</a>
 */
public class LprJobReceiver extends JobReceiver
{

  //-----------------------------------------------------< static members >
  /**
   * The first cmd byte is cmd, second queue name, then new line terminated.
   */
  public static final int BASE_PRINT_ANY = 1;
  /**
   * Base command codes, compared against the first character of a command line read by
   * readCommand.
   */
  public static final int BASE_RECEIVE_JOB = 2;
  public static final int BASE_QUEUE_STATE_SHORT = 3;
  public static final int BASE_QUEUE_STATE_LONG = 4;
  public static final int BASE_REMOVE_JOBS = 5;

  /**
   * The first cmd byte is subcmd, second is the length of job, or control file in bytes,
   * then followed by the name of the file.
   */
  public static final int SUB_ABORT_JOB = 1;
  /**
   * Subcommand codes that are valid only after a receive-job command has been acknowledged.
   */
  public static final int SUB_RECEIVE_CONTROL = 2;
  public static final int SUB_RECEIVE_DATA = 3;

  /**
   * Control file line codes.
   */
  public static final char CONTROL_BANNER_CLASS = 'C';
  public static final char CONTROL_HOSTNAME = 'H';                /* Hostname */
  public static final char CONTROL_INDENT = 'I';                  /* indent printing by x */
  public static final char CONTROL_BANNER_JOBNAME = 'J';          /* job name for banner page */
  public static final char CONTROL_BANNER_PRINT = 'L';            /* Print banner page */
  public static final char CONTROL_MAIL_PRINTED = 'M';            /* Mail to User when printed */
  public static final char CONTROL_SOURCE_NAME = 'N';             /* Source File Name */
  public static final char CONTROL_USER_IDENT = 'P';              /* User Identification */
  public static final char CONTROL_SYMBOLIC_LINK_DATA = 'S';      /* Symbolic link data */
  public static final char CONTROL_TITLE = 'T';                   /* Title for pr */
  public static final char CONTROL_UNLINK_DATA = 'U';             /* Unlink data file */
  public static final char CONTROL_WIDTH = 'W';                   /* width of the printed output */

  /**
   * troff font commands
   */
  public static final char CONTROL_TROFF_R = '1';                 /* troff font R */
  public static final char CONTROL_TROFF_I = '2';                 /* troff font I */
  public static final char CONTROL_TROFF_B = '3';                 /* troff font B */
  public static final char CONTROL_TROFF_S = '4';                 /* troff font S */

  /**
   * Data file print/plot commands
   */
  public static final char CONTROL_PLOT_CIF = 'c';                /* plot(CIF file) */
  public static final char CONTROL_PRINT_DVI = 'd';               /* DVI file to be printed */
  public static final char CONTROL_PRINT_FORMATED = 'f';          /* formatted file */
  public static final char CONTROL_PLOT_FILE = 'g';               /* plot file */
  public static final char CONTROL_KERBERIZED = 'k';              /* Kerberized */
  public static final char CONTROL_PRINT_LEACING_CONTROL = 'l';   /* file leaving control characters */
  public static final char CONTROL_PRINT_DITROFF = 'n';           /* ditroff output file */
  public static final char CONTROL_PRINT_POSTSCRIPT = 'o';        /* PostScript file */
  public static final char CONTROL_PRINT_PR = 'p';                /* pr format file */
  public static final char CONTROL_PRINT_FORTRAN = 'r';           /* FORTRAN carriage control file */
  public static final char CONTROL_PRINT_TROFF = 't';             /* troff output file */
  public static final char CONTROL_PRINT_RASTER = 'v';            /* Raster file */
  public static final char CONTROL_PALLADIUM = 'z';               /* Palladium */

  /////////////////////////////////////////////////////////////////////////////
  //-------------------------------------------------------< construction >
  public LprJobReceiver()
  {
    setName("LPRJobReceiver");
  }

  /////////////////////////////////////////////////////////////////////////////
  //-------------------------------------------------------< reception >
  /**
   * Receives the job from given socket, uses proper base command factory.
   *
   * @param socket Non-null socket connected with data source.
   */
  @Override
  protected void receive(final LocalJob job, final Socket socket) throws IOException
  {
    // The input stream is closed in the finally block only after the whole command, including any
    // nested subcommands, has been handled on the socket.
    InputStream is = null;
    try
    {
      is = socket.getInputStream();
      BaseCmdFactory baseCmdFactory = new BaseCmdFactory();
      Command command = readCommand(is, baseCmdFactory);
      command.handle(job, socket);
    }
    finally
    {
      Utils.close(is);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  //-------------------------------------------------------< base commands >
  private class BaseCmdFactory implements CmdFactory
  {
    public Command createCommand(int code, String params)
    {
      switch(code)
      {
        // Only receive-job and the two queue-state codes get a real handler. Print-any,
        // remove-jobs and every other code fall through to UnknownCmd.
        case LprJobReceiver.BASE_RECEIVE_JOB:
          return new JobReceiveCommand(params);
        case LprJobReceiver.BASE_QUEUE_STATE_SHORT:
        case LprJobReceiver.BASE_QUEUE_STATE_LONG:
          return new SendQueueState(params);
        default:
          return new UnknownCmd(params);
      }
    }
  }

  private class SendQueueState extends Command
  {

    public SendQueueState(final String params)
    {
      super(params);
    }

    void handle(LocalJob job, Socket socket) throws IOException
    {
      // The same fixed status line is written whatever queue the params name, and the socket is
      // closed afterwards, so no further command can follow on this connection.
      PrintWriter writer = new PrintWriter(socket.getOutputStream());
      writer.write("MyQ terminal LPR queue is always OK\n");
      writer.flush();
      writer.close();
      Utils.close(socket);
    }
  }

  private class UnknownCmd extends Command
  {
    public UnknownCmd(final String params)
    {
      super(params);
    }

    void handle(LocalJob job, Socket socket) throws IOException
    {
      log.error("unknown command, nothing to handle.");
      // Only an error byte is sent, and the socket is left open. Inside a job reception, the
      // subcommand loop then goes on reading the next command.
      sendErr(new PrintWriter(socket.getOutputStream()));
    }
  }


  /////////////////////////////////////////////////////////////////////////////
  //---------------------------------------------------------< Tools >
  void sendErr(Writer writer) throws IOException
  {
    log.debug("Sending ERROR");
    // PrintWriter.write(int) writes one character. Code 0x01 is the protocol's error reply, and
    // 0x00 in sendAck is the acknowledge; both are flushed at once so the client is not left
    // waiting.
    writer.write(0x01);
    writer.flush();
  }

  void sendAck(Writer writer) throws IOException
  {
    writer.write(0x00);
    writer.flush();
  }

  /////////////////////////////////////////////////////////////////////////////
  //-------------------------------------------------------< classes >
  abstract class Command
  {
    /**
     * The remainder of the command line after the code character, with the line terminator removed
     * by readLine. It can be null when the stream ends right after the code.
     */
    String params;

    public Command(String params)
    {
      this.params = params;
    }

    abstract void handle(LocalJob job, Socket socket) throws IOException;
  }

  /////////////////////////////////////////////////////////////////////////////
  //-------------------------------------------------------< JobReceiveCommand >
  private class JobReceiveCommand extends Command
  {
    JobReceiveCmdFactory factory = new JobReceiveCmdFactory();
    /**
     * Set by JobReceiveCmdFactory when a control or data subcommand is created, that is, before
     * its handle runs. The loop therefore ends after the handler of the second of the two file
     * kinds returns.
     */
    private boolean hasConfig = false, hasData = false;

    private boolean isValid()
    {
      // Loop condition: stays true until both a control file and a data file have been announced.
      // For example, the sequence control, data gives true, true, then false. An abort subcommand
      // ends the loop early by throwing.
      return (!hasConfig || !hasData);
    }

    public JobReceiveCommand(final String params)
    {
      super(params);
    }

    void handle(LocalJob job, Socket socket) throws IOException
    {
      // The queue name comes from the base command's params. It is mapped to a code before any
      // data arrives, so the job already carries its queue when the data is stored.
      int queue = parseQueue(params);
      job.setQueue(queue);
      log.debug("receiving print job on queue " + SiteJob.queueName(queue));

      // Acknowledges the receive-job command itself; without this byte the client does not send
      // subcommands.
      sendAck(new PrintWriter(socket.getOutputStream()));

      while(isValid())
      {
        // Each subcommand is read from the same socket input stream that the file handlers later
        // read their contents from.
        Command command = readCommand(socket.getInputStream(), factory);
        command.handle(job, socket);
      }
    }

    /**
     * Maps the LPR queue name to the site job queue code.
     */
    private int parseQueue(String queue)
    {
      // Names are matched without regard to case: hold gives 3, follow gives 2 (only when local
      // follow-me is active, otherwise 0), delegate gives 4, direct gives 1, and anything else,
      // including null, gives 0.
      if("hold".equalsIgnoreCase(queue))
      {
        return 3;
      }
      else if("follow".equalsIgnoreCase(queue))
      {
        if(PropManager.getInstance().isLocalFollowMeActive())
        {
          return 2;
        }
        else
        {
          log.info("follow queue not active, changing queue to unknown and discarding job.");
          return 0;
        }
      }
      else if("delegate".equalsIgnoreCase(queue))
      {
        return 4;
      }
      else if("direct".equalsIgnoreCase(queue))
      {
        return 1;
      }
      else
      {
        return 0;
      }
    }

    //////////////////////////////////////////////////////////////////////
    //--------------------------------------------------------<JobReceiveCmdFactory>
    class JobReceiveCmdFactory implements CmdFactory
    {
      public Command createCommand(int code, String params)
      {
        switch(code)
        {
          case SUB_ABORT_JOB:
            return new AbortJobCmd(params);
          case SUB_RECEIVE_CONTROL:
            hasConfig = true;
            return new ReceiveControlFileCmd(params);
          case SUB_RECEIVE_DATA:
            hasData = true;
            return new ReceiveDataFileCmd(params);
          default:
            return new UnknownCmd(params);
        }
      }
    }

    //////////////////////////////////////////////////////////////////////
    //--------------------------------------------------------<AbortJobCmd>
    private class AbortJobCmd extends Command
    {

      public AbortJobCmd(String params)
      {
        super(params);
      }

      void handle(LocalJob job, Socket socket) throws IOException
      {
        // Throwing ends the subcommand loop and the whole receive call; the socket streams are
        // then closed by the finally in receive.
        throw new IOException("Job reception aborted.");
      }
    }

    ///////////////////////////////////////////////////////////////////////
    //-------------------------------------------------------<FileCmd>
    private abstract class FileCmd extends Command
    {
      /**
       * Holds the raw control-file bytes. It is filled only by ReceiveControlFileCmd and stays
       * null for data files.
       */
      protected byte[] buffer;
      protected String name;
      protected int length;
      protected String encoding;

      public FileCmd(String params)
      {
        super(params);
      }

      abstract void handleStream(InputStream is, LocalJob job) throws IOException;

      abstract void handleFile(LocalJob job);

      void handle(LocalJob job, Socket socket) throws IOException
      {
        String[] strings = Utils.split(params, " ");
        length = Integer.parseInt(strings[0]);
        name = strings[1];

        PrintWriter writer = new PrintWriter(socket.getOutputStream());
        // The client sends the file contents only after this acknowledge.
        sendAck(writer);

        handleStream(socket.getInputStream(), job);

        // After exactly length content bytes, the protocol expects a single zero byte. Anything
        // else, including -1 at end of stream, is answered with an error, and handleFile is
        // skipped.
        int end = socket.getInputStream().read();

        if(end == 0)
        {
          sendAck(writer);
          handleFile(job);
        }
        else
        {
          log.error("cmd did not end correctly, " + end);
          sendErr(writer);
        }
      }
    }

    ///////////////////////////////////////////////////////////////////////
    //-------------------------------------------------------<ReceiveControlFileCmd>
    private class ReceiveControlFileCmd extends FileCmd
    {
      public ReceiveControlFileCmd(String params)
      {
        super(params);
      }

      void handleStream(InputStream is, LocalJob job) throws IOException
      {
        if(length < 0)
        {
          throw new IOException("Invalid control file length " + length + ".");
        }
        // Both the buffer and the chunk are capped at 4096 bytes. A 10000-byte file is read in at
        // most 4096-byte pieces, such as 4096, 4096 and 1808, and a zero length skips the loop and
        // leaves an empty buffer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[Math.min(length, 4096)];
        int read = 0;
        while(read < length)
        {
          // Each read asks for no more than what is still missing, so bytes past the control file,
          // such as the zero terminator, stay in the stream for FileCmd.handle.
          int cur = is.read(chunk, 0, Math.min(chunk.length, length - read));
          if(cur < 0)
          {
            throw new IOException("Control file ended prematurely, received "
              + read + " of " + length + " bytes.");
          }
          bos.write(chunk, 0, cur);
          read = read + cur;
        }
        buffer = bos.toByteArray();
        // The charset is detected from the buffered bytes. If the JVM does not support it,
        // handleFile parses an empty string instead.
        encoding = Utils.getCharsetEncoding(buffer);
      }

      void handleFile(LocalJob job)
      {
        log.info("parsing control file");

        String s;
        try
        {
          s = new String(buffer, encoding);
        }
        catch(UnsupportedEncodingException e)
        {
          s = "";
        }
        String[] strings = Utils.split(s, "\n");

        for(int i = 0; i < strings.length; i++)
        {
          String string = strings[i];
          log.debug("control '" + string + "'");

          // The first character of each line is the control code and the rest is its value. Only
          // job name 'J' and user identification 'P' are applied to the job; every other code is
          // logged and ignored.
          char c = string.charAt(0);
          String data = string.substring(1);

          switch(c)
          {
            case CONTROL_BANNER_JOBNAME:
              job.setName(data);
              break;
            case CONTROL_USER_IDENT:
              job.setOwnerLogin(data);
              break;
          }
        }
      }
    }

    ///////////////////////////////////////////////////////////////////////
    //-------------------------------------------------------< ReceiveDataFileCmd >
    private class ReceiveDataFileCmd extends FileCmd
    {
      public ReceiveDataFileCmd(String params)
      {
        super(params);
      }

      void handleStream(InputStream is, LocalJob job) throws IOException
      {
        // Writes exactly length bytes into the job's local storage. LocalJob.receiveData wipes any
        // earlier data first and chooses the work or store folder by the job's encryption flag.
        job.receiveData(is, length);
      }

      /**
       * Nothing to do after the terminator, since the data already went to storage while it was
       * being received.
       */
      void handleFile(LocalJob job)
      {
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  //----------------------------------------------------------< Tools >
  private Command readCommand(InputStream is, CmdFactory factory) throws IOException
  {
    // The first character read is the command code, as an int, and the rest of the line becomes
    // the params. An immediate end of stream gives -1, which is rejected after being logged.
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    int code = reader.read();
    String params = reader.readLine();
    log.info("read cmd '" + code + "' with params '" + params + "'");
    if(code < 0)
    {
      throw new IOException("Cmd could not be parsed.");
    }

    return factory.createCommand(code, params);
  }

  /////////////////////////////////////////////////////////////////////////////
  //-------------------------------------------------------< CmdFactory >
  interface CmdFactory
  {
    public Command createCommand(int code, String params);
  }
}
