-- Tables of the product test database, created by db/start.
set default_storage_engine=InnoDB;

create table Laboratory (
    lab_id int primary key,
    name varchar(64),
    tag char(1),
    min_id int,
    max_id int,
    domain varchar(255)
);

create table Technician (
    tech_id int primary key,
    lab_id int,
    name varchar(64)
);

create table Product (
    prod_id int primary key,
    hardware_serial varchar(32),
    tag_serial varchar(32)
);

create table Assembly (
    assem_id int primary key,
    prod_id int,
    tech_id int,
    date_assembled datetime
);

create table AssemblyProduct (
    assem_id int,
    prod_id int,
    primary key (assem_id, prod_id)
);

create table STFTestType (
    stf_testtype_id int primary key,
    name varchar(64)
);

create table STFTest (
    stf_test_id int primary key,
    stf_testtype_id int,
    version varchar(16),
    description text
);

create table STFDependency (
    stf_dep_id int primary key,
    name varchar(64)
);

create table STFTestDependency (
    stf_test_id int,
    stf_dep_id int,
    primary key (stf_test_id, stf_dep_id)
);

create table STFParameter (
    stf_param_id int primary key,
    name varchar(64),
    description text,
    stf_paramtype_id int,
    is_output boolean,
    default_value varchar(64),
    min_value varchar(64),
    max_value varchar(64)
);

create table STFTestParameter (
    stf_test_id int,
    stf_param_id int,
    primary key (stf_test_id, stf_param_id)
);

create table STFResult (
    stf_result_id int primary key,
    stf_test_id int,
    prod_id int,
    tech_id int,
    date_tested datetime,
    temperature double,
    passed boolean
);

create table STFResultValue (
    stf_result_id int,
    stf_param_id int,
    value varchar(64),
    primary key (stf_result_id, stf_param_id)
);
