-- The Kaunas city database: the schema that the app reads and writes, and a small sample of
-- stops and routes. The build turns this file into the kaunas.db asset with sqlite3.
--
-- tbl_stops.stops lists the sids that can be reached next from the stop. name_search is the
-- name lower-cased with Lithuanian letters folded, as DatabaseHelper.searchStops folds a query;
-- the trigger fills it for every inserted row.
-- tbl_routes.routestops is ";sid;sid;...;". times is the encoded form that
-- TimetableBuilder.parseSchedule reads: minute deltas of the trips at the first stop (a leading
-- '+' flags a trip), the first stop, last stop and day code pair lists, then one shift pair per
-- further stop.

CREATE TABLE tbl_stops (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    sid TEXT,
    name TEXT,
    street TEXT,
    city TEXT,
    lat REAL,
    lng REAL,
    stops TEXT,
    name_search TEXT
);

CREATE TRIGGER tbl_stops_name_search AFTER INSERT ON tbl_stops
BEGIN
    UPDATE tbl_stops SET name_search =
        replace(replace(replace(replace(replace(replace(replace(replace(replace(
        replace(replace(replace(replace(replace(replace(replace(replace(replace(
        lower(NEW.name),
        'ą', 'a'), 'Ą', 'a'), 'č', 'c'), 'Č', 'c'), 'ę', 'e'), 'Ę', 'e'),
        'ė', 'e'), 'Ė', 'e'), 'į', 'i'), 'Į', 'i'), 'š', 's'), 'Š', 's'),
        'ų', 'u'), 'Ų', 'u'), 'ū', 'u'), 'Ū', 'u'), 'ž', 'z'), 'Ž', 'z')
    WHERE _id = NEW._id;
END;

CREATE TABLE tbl_routes (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    routenum TEXT,
    transport INTEGER,
    routetag INTEGER,
    routetype TEXT,
    routename TEXT,
    weekdays TEXT,
    lowfloor INTEGER,
    routestops TEXT,
    times TEXT
);

CREATE TABLE tbl_favorites (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    cat INTEGER,
    uri TEXT
);

CREATE TABLE tbl_info (
    _id INTEGER PRIMARY KEY,
    data_update TEXT
);

INSERT INTO tbl_info (_id, data_update) VALUES (1, '2026-12-01 00:00');

INSERT INTO tbl_stops (sid, name, street, city, lat, lng, stops) VALUES
    ('101', 'Žaliakalnis', 'Savanorių pr.', 'Kaunas', 54.9080, 23.9390, '103,108,102'),
    ('102', 'Kalniečiai', 'Kovo 11-osios g.', 'Kaunas', 54.9230, 23.9710, '101'),
    ('103', 'Ąžuolynas', 'Radvilėnų pl.', 'Kaunas', 54.9050, 23.9440, '105'),
    ('104', 'Ąžuolynas', 'Radvilėnų pl.', 'Kaunas', 54.9053, 23.9436, '101'),
    ('105', 'Vytauto pr.', 'Vytauto pr.', 'Kaunas', 54.8950, 23.9230, '106,104,108,107'),
    ('106', 'Geležinkelio stotis', 'M. K. Čiurlionio g.', 'Kaunas', 54.8870, 23.9280, '105'),
    ('107', 'Šančiai', 'A. Juozapavičiaus pr.', 'Kaunas', 54.8880, 23.9550, '105'),
    ('108', 'Rotušės aikštė', 'Rotušės a.', 'Kaunas', 54.8970, 23.8860, '105,101');

-- transport 0 is the trolleybus, 1 the bus; routetag 0 hides a variant from the variant list,
-- 1 lists it among the secondary ones.
INSERT INTO tbl_routes (routenum, transport, routetag, routetype, routename, weekdays, lowfloor, routestops, times) VALUES
    ('1', 0, 3, 'a-b', 'Žaliakalnis – Geležinkelio stotis', '1234567', 0, ';101;103;105;106;',
        '330,90,+300,315,325,-880,360,360,,0,,3,,12345,5,67,,4,,6,,5,'),
    ('1', 0, 3, 'b-a', 'Geležinkelio stotis – Žaliakalnis', '1234567', 0, ';106;105;104;101;',
        '360,90,330,300,310,-880,390,360,,0,,3,,12345,5,67,,5,,6,,4,'),
    ('1', 0, 1, 'a-c', 'Žaliakalnis – Vytauto pr.', '12345', 0, ';101;103;105;',
        '480,480,,0,,2,,12345,,4,,6,'),
    ('1', 0, 0, 'a-d', 'Žaliakalnis – Ąžuolynas', '12345', 0, ';101;103;',
        '1410,,0,,1,,12345,,4,'),
    ('12(iki 06-30)', 1, 3, 'a-b', 'Šančiai – Rotušės aikštė', '1234567', 1, ';107;105;108;',
        '370,210,460,-440,540,,0,,2,,12345,3,67,,7,,8,'),
    ('12(iki 06-30)', 1, 3, 'b-a', 'Rotušės aikštė – Šančiai', '1234567', 1, ';108;105;107;',
        '425,325,330,-420,540,,0,,2,,12345,3,67,,8,,7,'),
    ('23', 1, 3, 'a-b', 'Kalniečiai – Rotušės aikštė', '1234567', 0, ';102;101;108;',
        '390,345,450,-630,,0,,2,,12345,3,67,,5,,12,'),
    ('23', 1, 3, 'b-a', 'Rotušės aikštė – Kalniečiai', '1234567', 0, ';108;101;102;',
        '440,400,430,-280,,0,,2,,12345,3,67,,12,,5,');
