/*
 * Tests the sequential job queue kept in the pgagent tables, rebuilding the database before every
 * test so each one starts with an empty queue. Jobs are scheduled through BaseDBConnect, and
 * getJobID returns the ID of the job created last. status wraps checkSequentialJobStatus.
 * runChecker runs the SQL stored in the SequentialJobChecker job step, which moves due queued jobs
 * to running.
 */
package global.database;

import static global.database.TestDatabase.connect;
import static global.database.TestDatabase.execute;
import static global.database.TestDatabase.value;
import static org.junit.Assert.*;

import global.util.DataSet;
import global.util.DataTable;

import org.junit.Before;
import org.junit.Test;

public class JobQueueTest {
   BaseDBConnect conn;
   DataSet ds = new DataSet();

   @Before
   public void createDatabase() throws Exception {
      TestDatabase.recreate();
      conn = connect(new BaseDBConnect());
      conn.setDataSet(ds);
   }

   String status(String jobID) throws Exception {
      String[] status = new String[1];
      assertTrue(conn.checkSequentialJobStatus(jobID, status));
      return status[0];
   }

   void runChecker() throws Exception {
      // Executes the step's stored code directly, so the test sets when the queue moves instead of
      // waiting on a scheduler.
      execute((String) value("SELECT jstcode FROM pgagent.pga_jobstep WHERE jstname='SequentialJobChecker'"));
   }

   @Test
   public void queue() throws Exception {
      // The reserved ID is the one the next scheduling call uses.
      assertTrue(conn.getSequentialJobID());
      String reserved = conn.getJobID();
      assertTrue(conn.runSequentialBatchJob("job1", "first", "echo 1", "now()"));
      String first = conn.getJobID();
      assertEquals(reserved, first);
      // runSequentialJob takes its SQL from the query field, so that field must be set before the
      // call.
      conn.query = "SELECT 1";
      assertTrue(conn.runSequentialJob("job2", "second", "now()+interval'1 hour'"));
      String second = conn.getJobID();
      execute("SELECT pgagent.createsequentialjob('otherdb','secret','other','SELECT 1',NULL)");

      // Worked result: the batch job has kind "b" and an empty database, and the SQL job has kind
      // "s" on segmentation_test, giving "b ssegmentation_test".
      assertEquals("b ssegmentation_test", value("SELECT string_agg(jstkind||jstdbname,' ' ORDER BY jstjobid) FROM pgagent.pga_jobstep WHERE jstjobid IN (" + first + "," + second + ")"));
      assertTrue(conn.getScheduledJobMessage(first, "msg"));
      assertTrue(ds.getTable("msg").getRowData(0, "message").toString().startsWith("Process \"job1\" is scheduled to run at "));
      assertEquals("QUEUED", status(first));
      assertEquals("NOT FOUND", status("999"));
      int[] count = new int[1];
      assertTrue(conn.countRunningJob(count));
      // The count includes the job created directly for otherdb: two plus one.
      assertEquals(3, count[0]);
      assertTrue(conn.getRunningJob(false, "run"));
      DataTable run = ds.getTable("run");
      assertEquals("[job1, job2, Other Task]", run.getColumnData("jobname", run.sort("jobid ASC")).toString());
      // Without true the otherdb job is listed as "Other Task"; with true its own name "secret"
      // shows.
      assertTrue(conn.getRunningJob(true, "run"));
      assertTrue(ds.getTable("run").checkDataExists("jobname", "secret"));

      // runJobNow and cancelJob act on queued jobs only
      assertTrue(conn.runJobNow(first, ""));
      assertEquals("RUNNING", status(first));
      // The first job is already running, so cancelling it changes nothing, while the queued
      // second job is removed and becomes NOT FOUND.
      assertTrue(conn.cancelJob(first, ""));
      assertTrue(conn.cancelJob(second, ""));
      assertEquals("RUNNING", status(first));
      assertEquals("NOT FOUND", status(second));
   }

   @Test
   public void checker() throws Exception {
      conn.runSequentialBatchJob("a", "", "echo a", "now()-interval'1 minute'");
      String a = conn.getJobID();
      conn.runSequentialBatchJob("b", "", "echo b", "now()-interval'1 minute'");
      String b = conn.getJobID();
      conn.runSequentialBatchJob("c", "", "echo c", "now()+interval'1 hour'");
      String c = conn.getJobID();
      runChecker();
      // One checker pass starts only one job: a runs, b waits although it is due, and c is not due
      // yet.
      assertEquals("RUNNING QUEUED QUEUED", status(a) + " " + status(b) + " " + status(c));

      // The daemon takes the job, then lets it go when it has run
      execute("UPDATE pgagent.pga_job SET jobnextrun=NULL,joblastrun=now() WHERE jobid=" + a);
      // A job that has run and has no next run reports FINISHED.
      assertEquals("FINISHED", status(a));
      runChecker();
      // The next pass deletes a's pga_job row and starts b.
      assertEquals("FINISHED RUNNING QUEUED", status(a) + " " + status(b) + " " + status(c));
      assertEquals(0L, value("SELECT count(*) FROM pgagent.pga_job WHERE jobid=" + a));
      assertTrue(conn.getFinishedJob(false, "done"));
      assertEquals("[a]", ds.getTable("done").getColumnData("jobname", null).toString());
   }

   @Test
   public void stopJob() throws Exception {
      Exception[] error = new Exception[1];
      Thread sleeper = new Thread(() -> {
         try {
            // The comment tag lets stopJob and the polling loop find this query in
            // pg_stat_activity.
            execute("SELECT pg_sleep(30) /*sleepjob*/");
         } catch (Exception e) {
            error[0] = e;
         }
      });
      sleeper.start();
      // The tag is split with || so this polling query does not match its own text.
      while (value("SELECT count(*) FROM pg_stat_activity WHERE state='active' AND query LIKE '%/*sleep'||'job*/%'").equals(0L)) {
         Thread.sleep(50);
      }
      assertTrue(conn.stopJob("sleepjob", ""));
      sleeper.join(10000);
      assertFalse(sleeper.isAlive());
      // stopJob cancelled the sleep, which fails in the thread with PostgreSQL's "canceling
      // statement" error.
      assertTrue(error[0].getMessage().contains("canceling statement"));
   }
}
