-- Schema and first data of the "stories" database. SqliteHelper.onCreate runs this script one
-- statement at a time: a statement ends with a line whose last character is ';', so no line
-- inside a statement may end with ';'. Lines starting with "--" are skipped.
-- FAVOURITE and READ hold '0' or '1'. Category 15 is special and left out of the category list.
-- Category 16 has no local stories: they come from storage (db/16.zip) and are cached here.
-- Category 33 (type 33) holds the top stories.

CREATE TABLE STORY_TYPE (
    CATEGORY_ID INTEGER,
    TYPE_ID INTEGER,
    CATEGORY_NAME TEXT
);

CREATE TABLE STORY_DETAILS (
    ID INTEGER PRIMARY KEY,
    CATEGORY_ID INTEGER,
    TITLE TEXT,
    DESCRIPTION TEXT,
    URL TEXT,
    USER TEXT,
    FAVOURITE TEXT,
    READ TEXT,
    LANG TEXT
);

INSERT INTO STORY_TYPE (CATEGORY_ID, TYPE_ID, CATEGORY_NAME) VALUES (11, 22, 'Ghosts');
INSERT INTO STORY_TYPE (CATEGORY_ID, TYPE_ID, CATEGORY_NAME) VALUES (12, 22, 'Haunted Houses');
INSERT INTO STORY_TYPE (CATEGORY_ID, TYPE_ID, CATEGORY_NAME) VALUES (13, 22, 'Urban Legends');
INSERT INTO STORY_TYPE (CATEGORY_ID, TYPE_ID, CATEGORY_NAME) VALUES (14, 22, 'Monsters');
INSERT INTO STORY_TYPE (CATEGORY_ID, TYPE_ID, CATEGORY_NAME) VALUES (15, 22, 'Specials');
INSERT INTO STORY_TYPE (CATEGORY_ID, TYPE_ID, CATEGORY_NAME) VALUES (16, 22, 'Cursed Objects');
INSERT INTO STORY_TYPE (CATEGORY_ID, TYPE_ID, CATEGORY_NAME) VALUES (33, 33, 'Top Stories');

-- Ghosts
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (1, 11, 'The Night Nurse', 'My grandmother spent her last winter in the old hospital on the hill. Every morning she told us about the kind nurse in a grey uniform who sat with her through the night and hummed songs from her childhood.<br>When we went to thank the staff, the head nurse said nobody had worked nights on that ward for years. She pointed to a faded photograph by the lift: a young woman in a grey uniform, dated 1952.<br>When we told Grandmother, she just smiled. ''I know. She promised to walk me home.''', '', 'Mara', '1', '0', 'en');
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (2, 11, 'Footsteps Upstairs', 'The flat above mine has been empty since March. Every night at ten past two I hear someone cross the floor up there, slowly, from the window to the door and back again.<br>Last week I borrowed the key from the landlord and went up to look. The rooms were bare and thick with dust, and there was only one set of prints in it, leading from the window to the door.<br>They were my size, and they were barefoot.', '', 'Tom K.', '0', '1', 'en');
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (3, 11, 'The Guest at Table Six', 'Every year on the last Friday of October, the old waiter at the Harbour Inn lays a sixth table that nobody has booked. He sets out one glass of red wine and a single candle, and he never lets anyone sit there.<br>When I asked him why, he said only that the captain always comes back for supper. At closing time the candle was out and the glass was empty. On the chair lay a few strands of wet seaweed.', '', 'Elin', '0', '0', 'en');

-- Haunted Houses
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (4, 12, 'The House on Alder Lane', 'We bought the house on Alder Lane because it was cheap, and we did not ask why. The first night, every door in the house stood open when we woke, though we had locked them all.<br>The second night they were open again, and someone had left the cellar light on. On the third night we stayed up to watch, and at three o''clock a soft voice in the cellar began counting the doors, one by one.', '', 'J. Reed', '0', '0', 'en');
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (5, 12, 'The Seventh Window', 'Our house has seven windows on the street side but only six rooms behind them. My father measured the walls twice and found a gap the size of a small bedroom between the study and the stairs.<br>We never found a way in. But on winter evenings, when the street lamps come on, the seventh window is lit from inside, and sometimes a small hand waves to the people passing by.', '', 'Night Owl', '0', '0', 'en');
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (6, 12, 'Wallpaper', 'While stripping the old wallpaper in the nursery, I found pencil writing underneath. It was a child''s list of names and dates, the last one from 1931.<br>I papered over it and thought no more about it. The next morning a new line had been added at the bottom in the same careful hand. It was my daughter''s name, and tomorrow''s date.', '', 'Mara', '0', '0', 'en');

-- Urban Legends
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (7, 13, 'The Last Bus', 'People in our town say you should never take the last bus if the driver does not look at you. It stops at every stop, even the empty ones, and the doors open and close on nobody.<br>I took it once after a late shift, and the driver kept his eyes on the road the whole way. When I got off, I counted the passengers through the window. There were twelve of them, and when I boarded there had been none.', '', 'Elin', '0', '0', 'en');
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (8, 13, 'The Girl by the Reservoir', 'Drivers on the reservoir road tell of a girl in a yellow raincoat who waves for a lift on stormy nights. She asks to be taken to the village and sits in the back without a word.<br>When you reach the first houses, the back seat is empty and soaking wet. The old village she asks for was flooded in 1987, when the valley was dammed to make the reservoir.', '', 'Tom K.', '0', '0', 'en');

-- Monsters
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (9, 14, 'Under the Ice', 'Every winter the lake freezes thick enough to walk on, and every winter my uncle warned us never to knock on the ice. We thought it was just a story to keep us off it.<br>One January my cousin knocked three times, laughing. Three knocks came back from below, right under his boots. Then something long and pale slid past beneath us and was gone.', '', 'J. Reed', '0', '0', 'en');
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (10, 14, 'The Scarecrow', 'The scarecrow in Mr Hale''s field turns its head to follow the school bus. All the children know it, and all of them keep quiet about it.<br>Last autumn a new boy laughed and threw a stone at it. The bus no longer stops at his house, and the scarecrow now wears a red school cap.', '', 'Night Owl', '0', '0', 'en');

-- Top Stories
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (11, 33, 'The Baby Monitor', 'At midnight the baby monitor crackled and a soft voice began to sing a lullaby. I smiled, thinking my wife had gone in to settle our son.<br>Then she turned over beside me and whispered, ''Who is that?''<br>We ran down the hall together. The nursery was dark, our son was fast asleep, and the rocking chair in the corner was still gently rocking.', '', 'Mara', '0', '0', 'en');
INSERT INTO STORY_DETAILS (ID, CATEGORY_ID, TITLE, DESCRIPTION, URL, USER, FAVOURITE, READ, LANG) VALUES (12, 33, 'Do Not Answer', 'My phone rang at 3:12 in the morning, and the screen showed my own number. I let it ring out.<br>A moment later a text arrived from the same number: ''Good. Whatever you do, do not open the front door tonight.''<br>Downstairs, very politely, someone began to knock.', '', 'Elin', '0', '0', 'en');
