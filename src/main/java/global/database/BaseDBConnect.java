/*
 * Builds SQL and PL/pgSQL text for user accounts, process logging, job scheduling in the pgagent
 * schema, and log viewing, then runs it through the inherited DBConnect helpers. Each method first
 * writes the shared inherited query field and then calls runSql, runSqlResult followed by
 * getReturnResult, or runSql(table, dvID) for row sets, so the text must be set right before the
 * run call. Single values go back to the caller through one-element array parameters. The
 * zinprocess methods record a Java process's life from RUNNING to DONE, STOPPED or ERROR, and
 * getRunningJob reads those rows back joined to the jobs.
 */
package global.database;

import global.util.Util;

import java.sql.SQLException;
import java.util.Date;

public class BaseDBConnect extends DBConnect{

    /**
     * Matches the name case-insensitively; max collapses several matches into one value. An
     * account whose expire_date has passed yields '_EXPIRED', and when no row matches, max gives
     * NULL and COALESCE turns it into '_NULL_'. pwd must hold at least one slot, and pwd[0] is
     * written only when the query ran.
     */
    public boolean getUserPassword(String user, String[] pwd) throws SQLException{
        query="SELECT COALESCE(max(CASE WHEN expire_date<now() THEN '_EXPIRED' ELSE app_password END),'_NULL_') AS pwd\n"
             +" FROM app_user t\n"
             +" WHERE upper(user_name)=upper("+sqlStr(user)+")";

        if(!runSqlResult()) return false;
        
        pwd[0] = (String)getReturnResult();
        
        return true;
    }

    public boolean updateUser(String name, String pwd, String first_name, String last_name
                             ,java.util.Date expire_date) throws SQLException{
        // Moves expire_date one day later through Util.add on DAY_OF_MONTH before it is stored,
        // which getUserPassword then compares with now().
        if(expire_date!=null) expire_date = Util.add(expire_date, java.util.Calendar.DAY_OF_MONTH, 1);
        
        query="do  $$/*updateUser*/\n"
             +" DECLARE\n"
             +"   v_count int;\n"
             +"   v_name varchar(200):="+sqlStr(name)+";"
             +"\n BEGIN"
             +"\n   SELECT INTO v_count count(*) FROM app_user"
             +"\n   WHERE upper(user_name)=upper(v_name);"
             +"\n   IF v_count>0 THEN /*Check if name is used */"
             +"\n     UPDATE app_user"
             +"\n     SET date_updated=now()"
             +"\n       ,created_by="+sqlStr(getUser())
             +(Util.strEmpty(pwd)?"":"\n       ,app_password="+sqlStr(pwd))
             +(Util.strEmpty(first_name)?"":"\n       ,first_name="+sqlStrNull(first_name))
             +(Util.strEmpty(last_name)?"":"\n       ,last_name="+sqlStrNull(last_name))
             +(expire_date==null?"":"\n       ,expire_date="+sqlDateNull(expire_date))
             +"\n     WHERE upper(user_name)=upper(v_name);"
             +"\n   ELSE"
             +"\n     INSERT INTO app_user(user_id,user_name,app_password,first_name,last_name,expire_date,date_created,date_updated,created_by)"
             +"\n     VALUES(nextval('user_key_seq'),v_name,"+sqlStr(pwd)+","+sqlStrNull(first_name)+","+sqlStrNull(last_name)+","+sqlDateNull(expire_date)+",now(),now(),"+sqlStrNull(getUser())+");"
             +"\n   END IF;"
             +"\n END;$$;";
        
        return runSql();
    }

    public boolean logProcess(String msg, String whence, String jobID) throws SQLException{
        // Messages longer than 500 characters are cut to their first 497, so a 600-character
        // message is stored as 497 characters.
        if(msg.length()>500) msg = msg.substring(0, 497);

        query="SELECT logProcess("+sqlStr(msg)+","+sqlStr(whence)+","+sqlNum(jobID)+")";

        return runSql();
    }

    /**
     * Same as the three-argument form, but it also passes display as a fourth argument; getJobLog
     * reads only rows whose display_flag is 1.
     */
    public boolean logProcess(String msg, String whence, String jobID, int display) throws SQLException{
        if(msg.length()>500) msg = msg.substring(0, 497);

        query="SELECT logProcess("+sqlStr(msg)+","+sqlStr(whence)+","+sqlNum(jobID)+","+sqlNum(display)+")";

        return runSql();
    }

    /**
     * Opens the process record with type JAVA and status RUNNING; the finish, stop and error
     * methods later find it by process_uid and set finished_time.
     */
    public boolean startZincProcess(String job_id, int process_id, String client, String UID, String process_name, String args_str) throws SQLException{
        query="INSERT INTO pgagent.zinprocess(job_id,process_id,process_uid,client,process_name,process_type,process_status,process_arg,start_time)\n"
             +" VALUES("+sqlNum(job_id)+","+sqlNum(process_id)+","+sqlStr(UID)+","+sqlStr(client)+","+sqlStr(process_name)+",'JAVA','RUNNING'"
             +","+sqlStr(args_str)+",now())";

        return runSql();
    }

    public boolean finishedZincProcess(String client, String UID) throws SQLException{
        query="UPDATE pgagent.zinprocess\n"
             +" SET process_status='DONE',finished_time=now()\n"
             +" WHERE process_uid="+sqlStr(UID)+" AND client="+sqlStr(client);

        return runSql();
    }

    //Default: client is for double check
    public boolean stopZincProcess(String client, String UID) throws SQLException{
        // The client filter is added only when client is non-empty, so an empty client marks every
        // row with this UID as STOPPED.
        query="UPDATE pgagent.zinprocess\n"
             +" SET process_status='STOPPED',finished_time=now()\n"
             +" WHERE process_uid="+sqlStr(UID);
        if(!Util.strEmpty(client)) query+=" AND client="+sqlStr(client);

        return runSql();
    }

    public boolean erroredZincProcess(String client, String UID, String error) throws SQLException{
        query="UPDATE pgagent.zinprocess\n"
             +" SET process_status='ERROR',finished_time=now(),error_msg="+sqlStr(error)+"\n"
             +" WHERE process_uid="+sqlStr(UID)+" AND client="+sqlStr(client);

        return runSql();
    }

    public boolean getJobLog(String jobID, String zone_min, String table) throws SQLException{
        //zone_min goes into the SQL text, so only whole minutes are accepted
        if(Util.strEmpty(zone_min) || !zone_min.matches("-?\\d+")) zone_min="15";

        // Shifts created_time by zone_min minutes before formatting; for example, zone_min "-300"
        // shows each time 300 minutes earlier as HH24:mi:ss. Only the newest five rows are
        // returned.
        query="SELECT id,to_char(created_time+interval'"+zone_min+" minute','HH24:mi:ss') AS local_time,message"
             +"\n FROM log_table t"
             +"\n WHERE display_flag=1 AND jobid="+sqlNum(jobID)
             +"\n ORDER BY id DESC LIMIT 5";
        
        // The label, such as "jobID=42", goes to runSql together with the target table name.
        String dvID = "jobID="+jobID;

        return runSql(table,dvID);
    }

    /**
     * Unlike the other overload, this returns the raw created_time with no zone shift, and the
     * caller chooses the row limit.
     */
    public boolean getJobLog(String jobID, int limit, String table) throws SQLException{
        query="SELECT id,created_time,message\n"
             +" FROM log_table t\n"
             +" WHERE display_flag=1 AND jobid="+sqlNum(jobID)+"\n"
             +" ORDER BY id DESC LIMIT "+limit;

        String dvID = "jobID="+jobID;

        return runSql(table,dvID);
    }

    public boolean getScheduledJobMessage(String jobID, String table) throws SQLException{
        // Produces one row with the same columns as getJobLog's zone-shifted form, with ID -1 and
        // an empty local_time, so it can fill the same table. If the job has no running_job row,
        // the result is empty.
        query="SELECT -1 AS ID,'' AS local_time,'Process \"'||j.jobname||'\" is scheduled to run at '||r.scheduled_to_run AS message\n"
             +" FROM pgagent.running_job r\n"
             +" INNER JOIN pgagent.pga_job j ON r.jobid=j.jobid\n"
             +" WHERE r.jobid="+sqlNum(jobID);

        String dvID = "jobID="+jobID;

        return runSql(table,dvID);
    }

    public boolean checkSequentialJobStatus(String jobID, String[] status) throws SQLException{
        query="SELECT pgagent.checkSequentialJobStatus("+sqlNum(jobID)+")";

        if(!runSqlResult()) return false;

        status[0] = (String)getReturnResult();
        return true;
    }

    public boolean countRunningJob(int[] count) throws SQLException{
        // Counts class-4 jobs, leaving out the checker job and any job described as a Trigger.
        query="SELECT count(*) FROM ("
             +"\n SELECT 1"
             +"\n FROM pgagent.pga_job"
             +"\n WHERE jobname!='SequentialJobChecker' AND jobjclid=4 /*AND jobenabled='t'*/"
             +"\n AND jobdesc NOT LIKE 'Trigger%'"
             +"\n )t";

        if(!runSqlResult()) return false;
        
        count[0] = Util.ntoi(getReturnResult());
        return true;
    }

    public boolean getRunningJob(boolean admin, String table) throws SQLException{
        String select="jobname";
        // For non-admins, jobs whose jobdesc does not start with '@' plus clientDBName show as
        // 'Other Task'.
        if(!admin) select = "CASE WHEN jobdesc LIKE '@'||"+sqlStr(clientDBName)+"||'%' THEN jobname ELSE 'Other Task' END AS jobname";

        // client_task is 1 for this client's jobs. client_run_task is 0 for other clients' jobs, 1
        // for own jobs not yet run and 2 for own jobs that have run. job_type comes from a RUNNING
        // zinprocess row, or 'DB' when there is none. Jobs that have never run sort last.
        query="SELECT "+select+",jobid,jobcreated,jobnextrun,joblastrun"
             +"\n   ,CASE WHEN jobdesc LIKE '@'||"+sqlStr(clientDBName)+"||'%' THEN 1 ELSE 0 END AS client_task"
             +"\n   ,CASE WHEN jobdesc LIKE '@'||"+sqlStr(clientDBName)+"||'%' THEN CASE WHEN joblastrun IS NULL THEN 1 ELSE 2 END ELSE 0 END AS client_run_task"
             +"\n   ,COALESCE(p.process_type,'DB') AS job_type,p.process_id,p.process_uid"
             +"\n FROM pgagent.pga_job jb"
             +"\n LEFT OUTER JOIN pgagent.zinprocess p ON p.job_id=jb.jobid AND p.process_status='RUNNING'"
             +"\n WHERE jobname NOT LIKE 'SequentialJobChecker%' AND jobjclid=4 /*AND jobenabled='t'*/"
             +"\n AND jobdesc NOT LIKE 'Trigger%'"
             +"\n ORDER BY joblastrun NULLS LAST,jobnextrun";

        return runSql(table,"");
    }

    public boolean getFinishedJob(boolean admin, String table) throws SQLException{
        // Takes this client's ten most recently created archived jobs and adds duration as
        // arc_time minus joblastrun.
        query="SELECT *,arc_time-joblastrun AS duration FROM ("
             +"\n SELECT * FROM ("
             +"\n SELECT jobid,jobname,jobcreated,jobnextrun,joblastrun,arc_time"
             +"\n FROM pgagent.arc_job"
             +"\n WHERE jobname!='SequentialJobChecker' AND jobenabled='t' AND jobjclid=4"
             +"\n AND jobdesc LIKE '@'||"+sqlStr(clientDBName)+"||'%'"
             +"\n ORDER BY jobcreated DESC"
             +"\n LIMIT 10) t"
             +"\n ) t"
             +"\n ORDER BY jobcreated DESC";

        return runSql(table,"");
    }

    public boolean cancelJob(String jobID, String table) throws SQLException{
        // Deletes the job together with any job whose jobdesc is 'Trigger ' plus its id, but only
        // rows whose jobnextrun is NULL.
        query="do $$/*cancelJob*/\n"
             +" DECLARE\n"
             +"   v_jobID int:="+sqlNum(jobID)+";"
             +"\n   v_count int;"
             +"\n BEGIN"
             +"\n   SELECT INTO v_count count(*) FROM pgagent.pga_job WHERE jobid=v_jobID AND joblastrun IS NULL;"
             +"\n   IF v_count<1 THEN"
             +"\n     NULL;"
             +"\n   END IF;"
             +"\n   /*DELETE FROM pgagent.pga_jobstep WHERE jstjobid IN ("
             +"\n     SELECT jobid FROM pgagent.pga_job WHERE (jobid=v_jobID OR job_desc='Trigger '||v_jobID));*/"
             +"\n   DELETE FROM pgagent.pga_job WHERE (jobid=v_jobID OR jobdesc='Trigger '||v_jobID) AND jobnextrun IS NULL;"
             +"\n END;$$;";
        
        return runSql();
    }

    public boolean runJobNow(String jobID, String table) throws SQLException{
        // Exits without change unless the job's jobnextrun is NULL. Otherwise it enables the job
        // and sets jobnextrun to now, but only while joblastrun is still NULL.
        query="do $$/*runJobNow*/\n"
             +" DECLARE\n"
             +"   v_jobID int:="+sqlNum(jobID)+";"
             +"\n   v_count int;"
             +"\n BEGIN"
             +"\n   SELECT INTO v_count count(*) FROM pgagent.pga_job WHERE jobid=v_jobID AND jobnextrun IS NULL;"
             +"\n   IF v_count<1 THEN"
             +"\n     RETURN;"
             +"\n   END IF;"
             +"\n   UPDATE pgagent.pga_job"
             +"\n   SET jobnextrun=now(),jobenabled='t'"
             +"\n   WHERE jobid=v_jobID AND joblastrun IS NULL;"
             +"\n   END;$$;";

        return runSql();
    }

    public boolean stopJob(String jobname, String table) throws SQLException{
        query="SELECT pg_cancel_backend(pid) FROM pg_stat_activity\n"
             +" WHERE datname="+sqlStr(clientDBName)+" AND state='active'"
             +"\n AND query LIKE '%/*'||"+sqlStr(jobname)+"||'*/%'";

        return runSql();
    }

    public boolean getLogTable(String where, String limit, String table) throws SQLException{
        // where is inserted as written, and an empty value drops the WHERE clause entirely; limit
        // is likewise inserted as written.
        String condition = Util.strEmpty(where)?"":("\n WHERE "+where);
        query="SELECT *\n"
             +" FROM log_table"+condition
             +"\n ORDER BY id DESC LIMIT "+limit;
        
        String dvID = "where="+where;

        return runSql(table,dvID);
    }

    public boolean getJobLogTable(String where, String limit, String jobTable, String table) throws SQLException{
        // Works like getLogTable but reads from the table the caller names, ordered by its first
        // column, newest first.
        String condition = Util.strEmpty(where)?"":("\n WHERE "+where);
        query="SELECT *\n"
             +" FROM "+jobTable+condition
             +"\n ORDER BY 1 DESC LIMIT "+limit;
        
        String dvID = "where="+where;

        return runSql(table,dvID);
    }
}
