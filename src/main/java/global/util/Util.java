/*
 * Static helpers used across the program for lenient number parsing, locale-aware formatting,
 * dates, quoting for SQL and HTML, query strings, file logging and file listing. The class holds
 * no state, so every method is independent and can be called in any order. Text-to-number
 * conversion goes through checkNumberFormat, which strips the default locale's separators and a
 * K/M/B suffix before the standard parsers run. The n-prefixed converters take numeric objects
 * directly and fall back to the a-prefixed text parsers for anything else.
 */
package global.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.postgresql.util.PGInterval;

public class Util {
  /**
   * Formats 1111 with grouping in the default locale and deletes the digits, leaving only the
   * grouping separator, e.g. "1,111" becomes ",".
   */
  public static String thousandSep(){
    return String.format("%,d", 1111).replace("1", "");
  }
  /**
   * Same trick as thousandSep: "1.1" in the default locale minus the digits leaves the decimal
   * separator.
   */
  public static String decimalPoint(){
    return String.format("%.1f", 1.1).replace("1", "");
  }
  /**
   * m is an out-parameter of length at least one; m[0] receives the multiplier, e.g. "2,500K"
   * returns "2500" with m[0]=1000, and "12.5" returns "12.5" with m[0]=1. On empty input m[0] is
   * left untouched, which is why the callers reject empty strings first.
   */
  public static String checkNumberFormat(String num, int[] m){
      // Normalise locale separators, then strip a K/M/B multiplier suffix into m[0]
      num = num.replace(thousandSep(), "");
      // Grouping separators are removed before the decimal separator is rewritten, so in a locale
      // such as "1.234,5" the result is "1234.5"; the reverse order would delete the decimal
      // point.
      num = num.replace(decimalPoint(), ".");
      int l = num.length();
      if(l < 1){
          return num;
      }
      String s = num.substring(l - 1);
      if(s.equalsIgnoreCase("K")){
          m[0] = 1000;
      }else if(s.equalsIgnoreCase("M")){
          m[0] = 1000000;
      }else if(s.equalsIgnoreCase("B")){
          m[0] = 1000000000;
      }else{
          m[0] = 1;
          return num;
      }
      return num.substring(0, l - 1);
  }
  /**
   * Null gives false; otherwise Boolean.valueOf is true only for the text "true" in any case.
   */
  public static boolean atob(Object s){
      if(s == null){
          return false;
      }
      return Boolean.valueOf(s.toString());
  }
  /**
   * Null or empty gives 0; otherwise the text is scaled by its suffix, e.g. "3K" gives 3000. A
   * fractional value such as "1.5K" throws NumberFormatException here, while atod accepts it. The
   * product is int arithmetic, so results beyond int range wrap.
   */
  public static int atoi(Object s){
      if(s == null){
          return 0;
      }
      if(strEmpty(s.toString())){
          return 0;
      }
      int[] m = new int[1];
      int num = Integer.valueOf(checkNumberFormat(s.toString(), m));
      return num * m[0];
  }
  /**
   * Same as atoi but parses a long; the product is computed in long.
   */
  public static long atol(Object s){
      if(s == null){
          return 0;
      }
      if(strEmpty(s.toString())){
          return 0;
      }
      int[] m = new int[1];
      long num = Long.valueOf(checkNumberFormat(s.toString(), m));
      return num * m[0];
  }
  /**
   * Accepts fractions, so "1.5K" gives 1500.0.
   */
  public static double atod(Object s){
      if(s == null){
          return 0.0;
      }
      if(strEmpty(s.toString())){
          return 0.0;
      }
      int[] m = new int[1];
      double num = Double.valueOf(checkNumberFormat(s.toString(), m));
      return num * m[0];
  }
  /**
   * Wraps atoi so that any parse exception, not just null or empty input, yields def.
   */
  public static int atoi(Object s, int def){
      try{
      if(s == null){
          return def;
      }
      if(strEmpty(s.toString())){
          return def;   
      }
      return atoi(s);
      }catch(Exception e){
          return def;
      }
  }
  public static long atol(Object s, long def){
      try{
      if(s == null){
          return def;
      }
      if(strEmpty(s.toString())){
          return def;   
      }
      return atol(s);
      }catch(Exception e){
          return def;
      }
  }
  public static double atod(Object s, double def){
      try{
      if(s == null){
          return def;
      }
      if(strEmpty(s.toString())){
          return def;   
      }
      return atod(s);
      }catch(Exception e){
          return def;
      }
  }
  /**
   * Numeric objects are narrowed with intValue, dropping fractions and high bits; any other object
   * is parsed from its text by atoi, which may throw.
   */
  public static int ntoi(Object s){
      if(s == null){
          return 0;
      }
      if(s.getClass().isInstance(int.class) || s instanceof Integer){
        return (Integer) s;
      }else if (s instanceof java.math.BigInteger){
          return ((java.math.BigInteger) s).intValue();
      }else if (s instanceof java.math.BigDecimal){
          return ((java.math.BigDecimal) s).intValue();
      }else if (s instanceof Number){
          return ((Number) s).intValue();
      }else{
          return atoi(s);
      }
  }
  /**
   * Mirrors ntoi for long; non-numeric objects go through atol.
   */
  public static long ntol(Object s){
    if(s == null){
      return 0L;
    }
    if(s.getClass().isInstance(long.class) || s instanceof Long){
      return (Long) s;
    }else if (s instanceof java.math.BigInteger){
        return ((java.math.BigInteger) s).longValue();
    }else if (s instanceof java.math.BigDecimal){
        return ((java.math.BigDecimal) s).longValue();
    }else if (s instanceof Number){
        return ((Number) s).longValue();
    }else{
        return atol(s);
    }
  }
  /**
   * Mirrors ntoi for double; non-numeric objects go through atod.
   */
  public static double ntod(Object s){
      if(s == null){
          return 0.0;
      }
      if(s.getClass().isInstance(double.class) || s instanceof Double){
        return (Double) s;
      }else if (s instanceof java.math.BigDecimal){
        return ((java.math.BigDecimal) s).doubleValue();  
      }else if (s instanceof java.math.BigInteger){
        return ((java.math.BigInteger) s).doubleValue();  
      }else if (s instanceof Number){
        return ((Number) s).doubleValue();  
      }else{
          return atod(s);
      }
  }
  /**
   * An invalid format or a format that does not fit the value is logged to standard output, and
   * the plain toString of d is returned instead of throwing.
   */
  public static String toString(String format, Object d){
      try{
    return String.format(format, d);
      }catch(Exception ex){
          System.out.println("Invalid format: " + format + ", data: " + d + ", type: " + d.getClass().getSimpleName());
          return d.toString();
      }
  }
  /**
   * Scales, rounds to the nearest whole number and scales back, e.g. 3.14159 with dig 2 gives
   * 314.159, then 314, then 3.14.
   */
  public static double round(double s, int dig){
      double d = Math.pow(10, dig);
      return Math.round(s*d)/d;
  }
  public static boolean strEmpty(String s){
      if(s == null || s.length() < 1){
          return true;
      }
      return false;
  }
  /**
   * Empty or null input returns allow_empty instead of attempting a parse.
   */
  public static boolean isNumber(String s, boolean allow_empty){
      if(strEmpty(s)){
          return allow_empty;
      }
      try{
          Double.parseDouble(s);
          return true;
      }catch(Exception e){
          return false;
      }
  }
  /**
   * remove is a set of characters, not a suffix: trailing characters are dropped while each one
   * appears in remove, e.g. rtrim("abc ;;", " ;") gives "abc".
   */
  public static String rtrim(String str, String remove){
      int index = str.length();
      while(index > 0 && remove.contains(str.substring(index - 1, index))){
          index--;
      }
      return str.substring(0, index);
  }
  /**
   * Prepends c until the length is reached; longer strings are returned unchanged, e.g. lpad("7:",
   * '0', 3) gives "07:".
   */
  public static String lpad(String str, char c, int length){
      for(int i=str.length(); i<length; i++){
          str = c + str;
      }
      return str;
  }
  /**
   * Null becomes an empty string; a non-empty dataFormat goes through String.format, otherwise the
   * type-aware toString is used.
   */
  public static String toString(Object d, String dataFormat){
      return (d == null ? "" : (!strEmpty(dataFormat) ? toString(dataFormat, d) : toString(d)));
  }
  public static String toString(Object d){
      if(d instanceof org.postgresql.util.PGInterval){
          return toString((org.postgresql.util.PGInterval) d);
      }
      return d.toString();
  }
  /**
   * The sign is taken from the seconds field only. Once a larger unit is non-zero, every smaller
   * unit is printed too, e.g. 2 months, 0 days, 3 h, 4 min, 5.25 s gives "2M 0D 03:04:05.250".
   */
  public static String toString(PGInterval interval){
      String s = (interval.getSeconds() < 0 ? "-" : "");
      boolean flag = false;
      if(flag || interval.getYears() != 0){
          s = s + Math.abs(interval.getYears()) + "Y ";
          flag = true;
      }
      if(flag || interval.getMonths() != 0){
          s = s + Math.abs(interval.getMonths()) + "M ";
          flag = true;
      }
      if(flag || interval.getDays() != 0){
          s = s + Math.abs(interval.getDays()) + "D ";
          flag = true;
      }
      s = s + lpad(Math.abs(interval.getHours()) + ":", '0', 3);
      s = s + lpad(Math.abs(interval.getMinutes()) + ":", '0', 3);
      // Seconds are rounded to milliseconds first so that the whole part and the fraction below
      // agree.
      double sec = Math.round(Math.abs(interval.getSeconds()) * 1000) / 1000.0;
      s = s + lpad(String.format("%.0f", Math.floor(sec)), '0', 2);
      // Locale.ROOT forces "." in the fraction; substring(1) drops the leading zero, turning
      // "0.250" into ".250".
      s = s + String.format(Locale.ROOT, "%.3f", sec - Math.floor(sec)).substring(1);
      return s;
  }
  public static Date aToDate(String str){
      return aToDate(str, "dd/MM/yyyy");
  }
  /**
   * Returns null both for null input and for text that the format cannot parse; the failure is
   * only printed to standard output.
   */
  public static Date aToDate(String str, String format){
      if(str == null){
          return null;
      }
      try {
          return new SimpleDateFormat(format).parse(str);
      }catch (Exception e) {
          System.out.println("Error: Cannot convert " + str + " to date using format " + format);
          return null;
      }
  }
  public static Date sqlDateToDate(java.sql.Date sqldate){
      //Convert sql date to util date
      return new Date(sqldate.getTime());
  }
  public static String dateToStr(Date date){
      return dateToStr(date, "dd/MM/yyyy");
  }
  public static String dateToStr(Date date, String format){
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      return sdf.format(date);
  }
  public static String dateToStr(java.sql.Date date, String format){
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      return sdf.format(sqlDateToDate(date));
  }
  /**
   * Whole days d1 minus d2, computed from the millisecond difference and truncated toward zero, so
   * 36 hours counts as 1.
   */
  public static int dateDiff(Date d1, Date d2){
      return (int) ((d1.getTime() - d2.getTime())/(1000 * 60 * 60 * 24)); 
  }
  public static String diff(Date start){
      Date now = new Date();
      long d = now.getTime() - start.getTime();
      return diff(start, now, d);
  }
  /**
   * d is in milliseconds and is split into minutes, seconds and milliseconds, e.g. d=125500 prints
   * "Diff: 002:05 500".
   */
  public static String diff(Date start, Date end, long d){
      return String.format("%1$tH:%1$tM:%1$tS %1$tL - %2$tH:%2$tM:%2$tS %2$tL  Diff: %3$03d:%4$02d %5$03d", start, end, d/1000/60, (d/1000)%60, d%1000);
  }
  /**
   * The date is round-tripped through text with second precision, so milliseconds are dropped
   * before field, a Calendar constant, is shifted by amount.
   */
  public static Date add(Date date, int field, int amount){
      String format = "dd/MM/yyyy HH:mm:ss";
      String str = dateToStr(date, format);
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      Calendar c = Calendar.getInstance();
      try{
        // If parsing fails, the calendar keeps the current time from getInstance, and the addition
        // is applied to that.
        c.setTime(sdf.parse(str));
      }catch(ParseException e){
          System.out.println("Invalid Parse: " + str + " format: " + format);
          e.printStackTrace();
      }
      c.add(field, amount);
      return aToDate(sdf.format(c.getTime()), format);
  }
  /**
   * A 17-digit timestamp down to milliseconds; calls within the same millisecond return the same
   * string.
   */
  public static String getUID(){
      return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
  }
  public static String doubleQuote(String s){
      return "\""+ s.replace("\"", "\\\"") +"\"";
  }
  public static String singleQuote(String s){
      return "'"+ s.replace("'", "\\'") +"'";
  }
  /**
   * "<" is escaped before newlines become "<br/>", so the inserted tags are not escaped
   * themselves; backslashes are then doubled.
   */
  public static String br(String s){
      return s.replace("<", "&lt;").replace("\n", "<br/>").replace("\\", "\\\\");
  }
  /**
   * Produces an SQL string literal, e.g. O'Brien becomes 'O''Brien'.
   */
  public static String quote(String s){
      //Replace all occurences of ' to ''
    String s_ = s.replaceAll("'", "''");
    //Enclose in single quote
    return "'"+ s_ +"'";
  }
  /**
   * Produces an SQL to_date expression in day/month/year order, matching the Java pattern used.
   */
  public static String quote(java.util.Date d){
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      String s = sdf.format(d);
      return "to_date('"+ s +"','dd/mm/yyyy')";
  }
  public static String quoteTime(java.util.Date d){
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      String s = sdf.format(d);
      return "to_timestamp('"+ s +"','dd/mm/yyyy hh24:mi:ss');";
  }
  /**
   * Prints one Java int constant per column of the DataTable, numbered from 0 in column order,
   * with the prefix defaulting to "col_".
   */
  public static void printTableColumns(DataTable dt, String pre){
    if(strEmpty(pre)){
        pre = "col_";
    }
    System.out.println("//DataTable: " + dt.getName());
    int i = 0;
    for (String col : dt.columns) {
        System.out.println("static int "+ pre +col+" = "+i+";");
        i++;
    }  
  }
  /**
   * link and desc are inserted into the HTML as given; pipe adds a separator before the tab.
   */
  public static String displayHeader(String link, String desc, boolean selected, boolean pipe){
        String html = "";
        if(pipe){
            html += "<div>|</div>";
        }
        html += "<div class=\"TitleBarTab"+(selected ? " SelectedTab" : "")+"\"><a href=\""+link+"\">"+desc+"</a></div>";
        return html;
  }
  public static String assignParameter(String param, String def){
      return (param == null ? def : param);
  }
  /**
   * Drops every parameter whose key is listed in the comma-separated escapeKeys, ignoring case,
   * and returns the rest with a leading "?". For "page=2&sort=name&Page=3" with escapeKeys "page",
   * the result is "?sort=name". If every parameter is dropped, the result is "".
   */
  public static String getQueryString(String queryString, String escapeKeys){
      if(strEmpty(queryString)){
        return "";
      }
      if(strEmpty(escapeKeys)){
        return "?" + queryString;
      }
      String pageParam = "";
      // Commas around both lists make a key match only whole entries, so "pa" does not remove
      // "page".
      escapeKeys = ","+escapeKeys.toLowerCase()+",";
      String join = "?";
      for(String entry : queryString.split("&")){
        int ind = entry.indexOf("=");
        // An entry without "=" uses the whole entry as key; an entry starting with "=" has an
        // empty key.
        String key = (ind > 0 ? entry.substring(0, ind) : (ind==0? "" : entry));
        key = ","+key.toLowerCase()+",";
        if(!escapeKeys.contains(key)){
          pageParam = pageParam + join + entry;
        // Switches to "&" only after the first kept entry, so removed leading entries never leave
        // a stray "&".
        join = "&";
        }
      }
      return pageParam;
  }
  /**
   * Every frame is preceded by br, so the result starts with a line break; frames without a file
   * name omit the location.
   */
  public static String printStackTrace(StackTraceElement[] trace, String br){
        if(Util.strEmpty(br)){
            br = "\n";
        }
       String str = "";
       for(StackTraceElement el: trace){
        str += br + el.getClassName() + "." + el.getMethodName();
        if(el.getFileName() != null){
            str += " (" + el.getFileName() + ":" + el.getLineNumber() + ")";
        }
       }
       return str;
  }
  /**
   * Appends a timestamped entry to a daily file under log\project, in the working directory or in
   * c:\temp when that directory contains "program files". The entry holds msg, trace, and the
   * trace of each cause of e. Folders and file are created when missing.
   */
  public static void logApp(String project, String msg
          , StackTraceElement[] trace, Exception e){
    Date now = new Date();
    String folder = System.getProperty("user.dir");
    if (folder.toLowerCase().contains("program files")){
        folder = "c:\\temp";
    }
    folder += "\\log";
    String file = "WebAppLog_"+ Util.dateToStr(now, "yyyy_MM_dd") +".txt";
    try{
        File logFolder = new File(folder);
        if(!logFolder.exists()){
            if(!logFolder.mkdir()){
                System.out.println("Cannot create folder "+ logFolder);
            }
        }
        folder += "\\"+ project;
        logFolder = new File(folder);
        if(!logFolder.exists()){
            if(!logFolder.mkdir()){
                System.out.println("Cannot create folder "+ logFolder);
            }
        }
        File logFile = new File(folder + "\\" + file);
        if(!logFile.exists()){
            if(!logFile.createNewFile()){
                System.out.println("Cannot create new file "+ logFile);
            }
        }
        FileOutputStream oFile = new FileOutputStream(logFile, true);
        String br = System.getProperty("line.separator");
        // Without a supplied trace, the current call stack is captured, so the entry shows the
        // path into logApp.
        if (trace == null) {
            Throwable t = new Throwable();
            trace = t.getStackTrace();
        }
        String sep = "----------------------------------" + Util.dateToStr(now, "HH:mm:ss") + "----------------------------------" + br;
        msg = msg + br;
        oFile.write(sep.getBytes());
        oFile.write(msg.getBytes());
        byte[] buffer = printStackTrace(trace, br).getBytes();
        oFile.write(buffer);

        // Only the causes of e are written here; e's own frames appear only if they were passed in
        // as trace.
        if (e != null) {
            String lb = System.getProperty("line.separator");
            Throwable cause = e.getCause();
            while (cause != null) {
              StackTraceElement[] causeTraces = cause.getStackTrace();
              if (causeTraces != null && causeTraces.length > 0) {
                msg = lb + " Caused By:" + lb;
                msg = msg + cause.getClass() + ": " + cause.getMessage() + lb;

                for (StackTraceElement causeTrace : causeTraces) {
                  msg = msg + "    at " + causeTrace.getClassName() + "." + causeTrace.getMethodName()
                          + "(" + causeTrace.getFileName() + ":" + causeTrace.getLineNumber() + ")";

                  msg = msg + lb;
                }
                oFile.write(msg.getBytes());
              }
              cause = cause.getCause();
            }
        }


        oFile.flush();
        oFile.close();
        System.out.println("Logged to file:"+  logFile.getAbsolutePath());
    }catch(IOException ie){
        System.out.println("Cannot log error for project: "+ project +", "+ folder +"\\"+ file +";"+ ie.getMessage());
        ie.printStackTrace();
    }
  }
  /**
   * Removes each character in the list from the name.
   */
  public static String getValidFilename(String file){
      String str[] = {"\\", "/", "*", "?", "<", ">", "\"", "|"};
      for(String s : str){
          file = file.replace(s, "");
      }
      return file;
  }
  public static DataTable getFileList(String folder, String table){
    return getFileList(folder, null, table);
  }
  /**
   * Returns one row per regular file in folder: name, absolute path, size in bytes, a readable
   * size and the last-modified Date. If name_filters is given, a file is kept when its name
   * contains any filter, ignoring case. A missing or unreadable folder gives an empty table that
   * still has its columns.
   */
  public static DataTable getFileList(String folder, String[] name_filters, String table){
    DataTable dt = new DataTable(table);
    dt.addColumns("file_name,full_path,file_size,file_size_str,last_modified");
    File fld = new File(folder);
    double k = 1024;
    boolean flag = false;
    ArrayList<Object[]> data = new ArrayList<>();
    String[] files = fld.list();
    if(files == null){
        return dt;
    }
    for(String f : files){
        File file = new File(folder + "/" + f);
        if(file.isFile()){
          if(name_filters != null){
            // Reset for each file so that a match on an earlier file does not let later files
            // through.
            flag = false;
            for(String s: name_filters){
              if(f.toLowerCase().contains(s.toLowerCase())){
                flag = true;
                break;
              }
            }
            if(!flag){
              continue;
            }
          }
          Object[] dr = new Object[5];
          dr[0] = f;
          dr[1] = file.getAbsolutePath();
          long size = file.length();
          dr[2] = size;
          // Uses the largest binary unit the size reaches, e.g. 1536 bytes gives "1.50 K", and 512
          // gives "512 B".
          dr[3] = (size >= k*k*k ? String.format("%.2f G",round(size/k/k/k, 2)) : (size >= k*k ? String.format("%.2f M",round(size/k/k, 2)) : (size >= k ? String.format("%.2f K",round(size/k, 2)) : String.format("%,d B",size))));
          dr[4] = new Date(file.lastModified());
          data.add(dr);
        }
    }
    dt.setData(data);  
    return dt;
  }
  /**
   * num_lines of zero or less reads the whole file; each line is followed by lb. A read error
   * appends its message after whatever was already read instead of throwing.
   */
  public static String readFromFile(String filename, int num_lines, String lb){
      StringBuilder sb = new StringBuilder();
      String line;
      BufferedReader br = null;
      int i = 0;
      try{
          br = new BufferedReader(new FileReader(filename));
          line = br.readLine();
          while(line != null){
            sb.append(line);
            sb.append(lb);
            line = br.readLine();
            i++;
            if(num_lines > 0 && i >= num_lines){
                break;
            }
          }
      }catch(Exception e){
          sb.append("Cannot read file: "+ filename +", error: "+ e.getMessage());
      }finally{
          try{
              if(br != null)br.close();
          }catch(Exception e){
              e.printStackTrace();
          }
      }
      return sb.toString();
  }
  /**
   * Folders equal ignoring case count as success without touching the file. An existing target is
   * deleted before the rename, so it is gone even if the rename then fails. msg, when not null,
   * receives the reason for failure in msg[0].
   */
  public static boolean moveFile(String file, String from_folder, String to_folder, String[] msg){
    if(from_folder.equalsIgnoreCase(to_folder)){
      return true;
    }
    try{
        File f1 = new File(from_folder + "/" + file);
        File f2 = new File(to_folder + "/" + file);
        if(f2.exists()){
          f2.delete();
        }
        if(f1.renameTo(f2)){
          return true;
        }else{
          if(msg != null){
            msg[0] = "Cannot move file "+ file +" from "+ from_folder +" to "+ to_folder;
          }
          return false;
        }
    }catch(Exception e){
        if(msg != null){
          msg[0] = "Cannot move file "+ file +" from "+ from_folder +" to "+ to_folder +", error: "+ e.getMessage(); 
        }
        return false;
    }
  }
}
