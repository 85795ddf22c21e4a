-- tables read only through SQL, and the views of users with their unit and union
CREATE TABLE IF NOT EXISTS state (state_id VARCHAR(10) PRIMARY KEY, state_name VARCHAR(50), state_color VARCHAR(20));
CREATE TABLE IF NOT EXISTS sys_role_menu (roleId VARCHAR(32), menuId VARCHAR(32));
CREATE TABLE IF NOT EXISTS ry_rygl_gr (userid VARCHAR(32), zyxjsj VARCHAR(20));
CREATE OR REPLACE VIEW `user` AS SELECT u.id, u.username, u.loginname, u.sex, u.mobile, u.birthday, u.position, u.jobTitle,
  u.member, u.unitid, n.name unitname, n.unitcode, n.unionid, un.unionname, un.unioncode
  FROM sys_user u LEFT JOIN sys_unit n ON n.id = u.unitid LEFT JOIN sys_union un ON un.id = n.unionid;
CREATE OR REPLACE VIEW hy_user AS SELECT u.id userid, u.username, u.loginname, u.sex, u.mobile, u.birthday,
  n.unionid, un.unionname, n.name unitname
  FROM sys_user u LEFT JOIN sys_unit n ON n.id = u.unitid LEFT JOIN sys_union un ON un.id = n.unionid WHERE u.member = 1;
