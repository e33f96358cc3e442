CREATE TABLE IF NOT EXISTS jobs (
	id INT PRIMARY KEY,
	hadoop_id VARCHAR(64),
	status VARCHAR(16),
	error TEXT
);
