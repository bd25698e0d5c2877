INSERT INTO APP_USER (NT_PRINCIPAL, PARTY_ID, FIRST_NAME, LAST_NAME, EMAIL, ACTIVE_FLAG_IND, ROLES) VALUES
('sampleuser@corp.example', 123456, 'Sample', 'User', 'sample.user@corp.example', TRUE, 'BASE_ACCESS,ADMIN'),
('former@corp.example', 654321, 'Former', 'User', 'former@corp.example', FALSE, 'BASE_ACCESS');
