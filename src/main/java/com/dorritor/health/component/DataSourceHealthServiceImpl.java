/*
 * Probes a relational database on demand by running a configured SQL statement through a
 * DataSource bean. When the SQL property is empty or "none", onValid does nothing; otherwise it
 * resolves the DataSource by bean name or by type, runs the query and logs success without reading
 * any rows. An SQLException is printed and swallowed, so the caller sees no failure.
 */
package com.dorritor.health.component;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class DataSourceHealthServiceImpl implements SourceHealthService<DataSource> {
    private static final Logger log = LoggerFactory.getLogger(DataSourceHealthServiceImpl.class);

    /**
     * The "none" default turns the probe off; onValid treats it the same as an empty value.
     */
    @Value("${spring.datasource.health.sql:none}")
    private String healthSQL;

    @Value("${spring.datasource.health.bean:none}")
    private String healthBean;

    @Autowired
    private BeanFactory beanFactory;

    public DataSourceHealthServiceImpl() {
    }

    @Override
    public void onValid() {
        log.warn("--->onValidDataSource");
        if (!StringUtils.isEmpty(this.healthSQL) && !this.healthSQL.equals("none")) {
            DataSource source=null;
            // A named bean is used first, which allows choosing among several DataSources; the
            // by-type lookup needs exactly one candidate.
            if(!StringUtils.isEmpty(this.healthBean) && !this.healthBean.equalsIgnoreCase("none")){
                source = (DataSource)this.beanFactory.getBean(this.healthBean);
            }else{
                source = this.beanFactory.getBean(DataSource.class);
            }
            try (final Connection conn = source.getConnection()) {
                try (final Statement statement = conn.createStatement()) {
                    try (final ResultSet resultSet = statement.executeQuery(this.healthSQL)) {
                        log.warn("--->successful");
                        resultSet.close();
                        statement.close();
                        conn.close();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
