CREATE TABLE LanguageDescriptors (AppID INTEGER, DescriptorID INTEGER, LanguageID INTEGER, ParamID1 INTEGER, ParamID2 INTEGER);
INSERT INTO LanguageDescriptors VALUES (4, 2, 80, 1, 0), (4, 2, 53, 2, 0), (1, 1, 53, 1, 1), (2, 1, 53, 2, 2), (3, 1, 53, 2, 2), (2, 1, 80, 2, 2), (3, 1, 80, 2, 2);
CREATE TABLE LanguageTranslations (LanguageIDFrom INTEGER, LanguageIDTo INTEGER, LanguageTitle TEXT);
INSERT INTO LanguageTranslations VALUES (80, 80, 'English'), (80, 53, 'Inglés'), (53, 53, 'Español'), (53, 80, 'Spanish');
CREATE TABLE Languages (LanguageID INTEGER, UpCase TEXT);
INSERT INTO Languages VALUES (80, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'), (53, 'ABCDEFGHIJKLMNÑOPQRSTUVWXYZ');
