-- Stand-in data: the ERP tables and the view that the app reads and writes, with the columns it
-- names, and a few sample rows. Loaded by standin/ErpStandIn.kt into H2 (MSSQLServer mode).
CREATE TABLE SACONF (Descrip VARCHAR(60), NroSerial VARCHAR(30), Factor DECIMAL(28,4), UsaFactorM SMALLINT);
CREATE TABLE SAINSTA (CodInst INT PRIMARY KEY, Descrip VARCHAR(40));
CREATE TABLE SAPROD (
  CodProd VARCHAR(15) PRIMARY KEY, Descrip VARCHAR(40), CodInst INT,
  CostAct DECIMAL(28,4), CostPro DECIMAL(28,4), CostAnt DECIMAL(28,4),
  Precio1 DECIMAL(28,4), Precio2 DECIMAL(28,4), Precio3 DECIMAL(28,4), Existen DECIMAL(28,4),
  CantEmpaq DECIMAL(28,4), EsExento SMALLINT, EsEnser SMALLINT, Activo SMALLINT);
CREATE VIEW VW_ADM_PRODUCTOS AS SELECT * FROM SAPROD;
CREATE TABLE SACODBAR (CodAlte VARCHAR(25) PRIMARY KEY, CodProd VARCHAR(15));
CREATE TABLE SADEPO (CodUbic VARCHAR(10) PRIMARY KEY, Descrip VARCHAR(40), Activo SMALLINT);
CREATE TABLE SAEXIS (CodProd VARCHAR(15), CodUbic VARCHAR(10), Existen DECIMAL(28,4), PRIMARY KEY (CodProd, CodUbic));
CREATE TABLE sataxes (CodTaxs VARCHAR(5) PRIMARY KEY, Descrip VARCHAR(40), EsPorct SMALLINT,
  EsTaxVenta SMALLINT, EsTaxCompra SMALLINT, Activo SMALLINT, EsReten SMALLINT);
CREATE TABLE sataxprd (CodProd VARCHAR(15), CodTaxs VARCHAR(5), Monto DECIMAL(28,4));
CREATE TABLE sacorrelsis (FieldName VARCHAR(20) PRIMARY KEY, ValueInt INT, LenCorrel INT);
CREATE TABLE SAOPEI (CodSucu VARCHAR(5), TipoOpi VARCHAR(1), NumeroD VARCHAR(20), CodEsta VARCHAR(10),
  CodUbic VARCHAR(10), Signo SMALLINT, FechaT DATETIME, FechaE DATETIME, CodUsua VARCHAR(10),
  Autori VARCHAR(40), Respon VARCHAR(40), Monto DECIMAL(28,4));
CREATE TABLE SAITEMOPI (CodSucu VARCHAR(5), TipoOpi VARCHAR(1), NumeroD VARCHAR(20), NroLinea INT,
  CodItem VARCHAR(15), CodUbic VARCHAR(10), Descrip1 VARCHAR(40), Cantidad DECIMAL(28,4),
  ExistAnt DECIMAL(28,4), Costo DECIMAL(28,4), TotalItem DECIMAL(28,4), FechaE DATETIME, FechaL DATETIME);
CREATE TABLE Usuarios (Usuario VARCHAR(10) PRIMARY KEY, Clave VARCHAR(20));

INSERT INTO SACONF VALUES ('Comercial Demo C.A.', 'SN-2026-0001', 40.0000, 1);
INSERT INTO SAINSTA VALUES (1, 'Víveres'), (2, 'Limpieza');
INSERT INTO SAPROD VALUES
  ('P001', 'Arroz 1 kg', 1, 20, 19, 18, 50, 48, 45, 30, 1, 0, 0, 1),
  ('P002', 'Jabón en polvo', 2, 8, 7.5, 7, 12, 11, 10, 15, 12, 0, 0, 1),
  ('P003', 'Harina exenta', 1, 5, 5, 5, 10, 10, 10, 40, 1, 1, 0, 1);
INSERT INTO SACODBAR VALUES ('7590001', 'P001'), ('7590002', 'P002'), ('7590003', 'P003');
INSERT INTO SADEPO VALUES ('01', 'Almacén Principal', 1), ('02', 'Tienda', 1), ('03', 'Cerrado', 0);
INSERT INTO SAEXIS VALUES ('P001', '01', 20), ('P001', '02', 10), ('P002', '01', 15), ('P003', '02', -2);
INSERT INTO sataxes VALUES ('IVA', 'IVA 16%', 1, 1, 1, 1, 0), ('ESP', 'Impuesto fijo', 0, 1, 0, 1, 0);
INSERT INTO sataxprd VALUES ('P001', 'IVA', 16), ('P002', 'IVA', 16), ('P002', 'ESP', 0.5);
INSERT INTO sacorrelsis VALUES ('PrxOpIEsp', 41, 10);
INSERT INTO Usuarios VALUES ('ADMIN', '1234');
