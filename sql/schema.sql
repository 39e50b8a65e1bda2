-- Schema of a client database: psql -d <database> -f sql/schema.sql
CREATE EXTENSION IF NOT EXISTS pgagent;

-- Users
CREATE SEQUENCE user_key_seq;
CREATE TABLE app_user (
  user_id int PRIMARY KEY,
  user_name text NOT NULL,
  app_password text,
  first_name text,
  last_name text,
  expire_date date,
  date_created timestamptz,
  date_updated timestamptz,
  created_by text
);

-- Process log
CREATE TABLE log_table (
  id serial PRIMARY KEY,
  created_time timestamptz NOT NULL DEFAULT now(),
  whence text,
  message text,
  jobid int,
  display_flag int NOT NULL DEFAULT 1
);

CREATE FUNCTION logProcess(p_msg text, p_whence text, p_jobid int, p_display int DEFAULT 1) RETURNS void AS $$
  INSERT INTO log_table(whence, message, jobid, display_flag) VALUES (p_whence, p_msg, p_jobid, p_display);
$$ LANGUAGE sql;

CREATE FUNCTION logMsg(p_msg text, p_whence text, p_jobid int) RETURNS void AS $$
  SELECT logProcess(p_msg, p_whence, p_jobid);
$$ LANGUAGE sql;

-- Process registry
CREATE TABLE pgagent.zinprocess (
  job_id int,
  process_id int,
  process_uid text,
  client text,
  process_name text,
  process_type text,
  process_status text,
  process_arg text,
  error_msg text,
  start_time timestamptz,
  finished_time timestamptz
);

-- Sequential job queue on pgAgent: client jobs are class 4 jobs whose jobdesc starts with '@'||client
CREATE TABLE pgagent.running_job (
  jobid int PRIMARY KEY REFERENCES pgagent.pga_job ON DELETE CASCADE,
  scheduled_to_run timestamptz NOT NULL
);

CREATE TABLE pgagent.arc_job (LIKE pgagent.pga_job, arc_time timestamptz);

-- Queues a job of kind 's' (SQL, run in the client database) or 'b' (batch). It takes the job id
-- that getSequentialJobID reserved in this session while that id is unused.
CREATE FUNCTION pgagent.createsequentialjob(p_client text, p_name text, p_desc text, p_code text
    , p_time timestamptz, p_kind char DEFAULT 's') RETURNS int AS $$
DECLARE
  v_id int;
BEGIN
  BEGIN
    v_id := currval('pgagent.pga_job_jobid_seq');
  EXCEPTION WHEN object_not_in_prerequisite_state THEN
  END;
  IF v_id IS NULL OR EXISTS (SELECT 1 FROM pgagent.pga_job WHERE jobid = v_id)
     OR EXISTS (SELECT 1 FROM pgagent.arc_job WHERE jobid = v_id) THEN
    v_id := nextval('pgagent.pga_job_jobid_seq');
  END IF;
  INSERT INTO pgagent.pga_job(jobid, jobjclid, jobname, jobdesc, jobenabled, jobnextrun)
  VALUES (v_id, 4, p_name, '@' || p_client || ' ' || p_desc, true, NULL);
  INSERT INTO pgagent.pga_jobstep(jstjobid, jstname, jstkind, jstcode, jstdbname)
  VALUES (v_id, p_name, p_kind, p_code, CASE WHEN p_kind = 's' THEN p_client ELSE '' END);
  INSERT INTO pgagent.running_job(jobid, scheduled_to_run) VALUES (v_id, COALESCE(p_time, now()));
  RETURN v_id;
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION pgagent.checkSequentialJobStatus(p_jobid int) RETURNS text AS $$
  SELECT COALESCE(
    (SELECT CASE WHEN jobagentid IS NOT NULL OR jobnextrun IS NOT NULL THEN 'RUNNING'
                 WHEN joblastrun IS NOT NULL THEN 'FINISHED' ELSE 'QUEUED' END
       FROM pgagent.pga_job WHERE jobid = p_jobid),
    (SELECT 'FINISHED' FROM pgagent.arc_job WHERE jobid = p_jobid LIMIT 1),
    'NOT FOUND');
$$ LANGUAGE sql;

-- Every minute: archive the client jobs that have run, then start the earliest due job when no
-- client job is running.
INSERT INTO pgagent.pga_job(jobjclid, jobname, jobdesc) VALUES (4, 'SequentialJobChecker', 'Moves the sequential job queue');
INSERT INTO pgagent.pga_jobstep(jstjobid, jstname, jstkind, jstdbname, jstcode)
SELECT jobid, 'SequentialJobChecker', 's', current_database(), $step$
WITH done AS (
  DELETE FROM pgagent.pga_job
  WHERE jobdesc LIKE '@%' AND joblastrun IS NOT NULL AND jobagentid IS NULL AND jobnextrun IS NULL
  RETURNING *)
INSERT INTO pgagent.arc_job SELECT *, now() FROM done;
UPDATE pgagent.pga_job SET jobnextrun = now()
WHERE jobid = (SELECT r.jobid FROM pgagent.running_job r
               INNER JOIN pgagent.pga_job j ON j.jobid = r.jobid
               WHERE j.jobenabled AND j.joblastrun IS NULL AND j.jobnextrun IS NULL AND r.scheduled_to_run <= now()
               ORDER BY r.scheduled_to_run, r.jobid LIMIT 1)
  AND NOT EXISTS (SELECT 1 FROM pgagent.pga_job
                  WHERE jobdesc LIKE '@%' AND (jobagentid IS NOT NULL OR jobnextrun IS NOT NULL));
$step$ FROM pgagent.pga_job WHERE jobname = 'SequentialJobChecker';
INSERT INTO pgagent.pga_schedule(jscjobid, jscname, jscminutes)
SELECT jobid, 'Every minute', array_fill(true, ARRAY[60]) FROM pgagent.pga_job WHERE jobname = 'SequentialJobChecker';

-- Projects
CREATE SEQUENCE sub_proj_seq;
CREATE TABLE project_param (
  project_id int,
  param_type text,
  param_key int DEFAULT nextval('sub_proj_seq'),
  parent_key int,
  param_name text,
  num_val numeric,
  char_val text,
  created_date timestamptz,
  created_by text
);

-- Segmentation: the numbered factor_, mean_ and seg_ columns are added below
CREATE TABLE customer_normal_profile (proj int, analysis_key int, cust_sys_key bigint, sample_ind int, cust_ind int);
CREATE TABLE segment_cluster_mean (proj int, analysis_key int, cluster_type text, sub_sample int, total_cluster int, cluster int);
CREATE TABLE temp_customer_segments (cust_sys_key bigint);
-- Each project gets its partition: CREATE TABLE customer_segments_<project_id> PARTITION OF customer_segments FOR VALUES IN (<project_id>);
CREATE TABLE customer_segments (proj int, analysis_key int, cust_sys_key bigint) PARTITION BY LIST (proj);
CREATE TABLE customer_segment_summary (
  proj int, analysis_key int, num_segment int, segment_ind int, customer_count int, factor_sum float8,
  spend numeric, quantity numeric, num_tran numeric, avg_dept numeric, margin numeric, avg_prod_group numeric
);
CREATE TABLE temp_customer_org_profile (proj int, analysis_key int, cust_sys_key bigint);
CREATE TABLE cluster_factor (proj int, analysis_key int, group_key int);
CREATE TABLE customer_cluster_summary (proj int, analysis_key int, cust_sys_key bigint, cluster_key int, spend numeric);
CREATE TABLE temp_customer_cluster_summary (LIKE customer_cluster_summary);
CREATE TABLE customer_summary (cust_sys_key bigint, spend numeric, quantity numeric, num_tran numeric, num_dept numeric, margin numeric);

DO $$
BEGIN
  FOR i IN 1..20 LOOP
    EXECUTE format('ALTER TABLE customer_normal_profile ADD factor_%s float8', i);
    EXECUTE format('ALTER TABLE temp_customer_org_profile ADD factor_%s float8', i);
    EXECUTE format('ALTER TABLE cluster_factor ADD factor_%s float8', i);
    EXECUTE format('ALTER TABLE customer_segment_summary ADD factor_%s float8', i);
    EXECUTE format('ALTER TABLE segment_cluster_mean ADD mean_%s float8', i);
    EXECUTE format('ALTER TABLE temp_customer_segments ADD seg_%s int', i);
    EXECUTE format('ALTER TABLE customer_segments ADD seg_%s int', i);
  END LOOP;
END $$;
